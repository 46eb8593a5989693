// Stand-in for the commercial ORB's type com.inprise.vbroker.IIOP.ProfileImpl: a plain IIOP profile
// (tag 0) holding the values set on it.
package com.inprise.vbroker.IIOP;

import com.inprise.vbroker.GIOP.Version;
import com.inprise.vbroker.IOP.ComponentValue;
import com.inprise.vbroker.IOP.EntityRegistry;
import com.inprise.vbroker.IOP.TaggedProfile;
import com.inprise.vbroker.orb.ORB;

public class ProfileImpl extends ProfileBodyValue {
    public Version version;
    public ComponentValue[] components;

    public ProfileImpl(ORB orb) {
    }

    public ProfileImpl(ORB orb, EntityRegistry registry, TaggedProfile profile) {
    }

    public int tag() {
        return 0;
    }

    public String toString() {
        return "IIOP " + host + ":" + port;
    }
}
