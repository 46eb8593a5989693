// Stand-in for the commercial ORB's type com.inprise.vbroker.IOP.ProfileValueFactory.
package com.inprise.vbroker.IOP;

public interface ProfileValueFactory {
    ProfileValue create(TaggedProfile profile);
}
