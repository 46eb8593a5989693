// Stand-in for the commercial ORB's type com.inprise.vbroker.GIOP.Version.
package com.inprise.vbroker.GIOP;

public class Version {
    public byte major;
    public byte minor;

    public Version(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }
}
