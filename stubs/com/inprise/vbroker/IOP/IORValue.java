// Stand-in for the commercial ORB's type com.inprise.vbroker.IOP.IORValue: the profiles of an IOR.
package com.inprise.vbroker.IOP;

public class IORValue {
    public ProfileValue[] profiles;

    public IORValue(ProfileValue[] profiles) {
        this.profiles = profiles;
    }
}
