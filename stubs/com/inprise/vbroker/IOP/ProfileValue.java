// Stand-in for the commercial ORB's type com.inprise.vbroker.IOP.ProfileValue.
package com.inprise.vbroker.IOP;

public interface ProfileValue {
    int tag();
}
