// Stand-in for the commercial ORB's type com.inprise.vbroker.IIOP.ProfileBodyValue: an IIOP
// profile's host and port.
package com.inprise.vbroker.IIOP;

import com.inprise.vbroker.IOP.ProfileValue;

public abstract class ProfileBodyValue implements ProfileValue {
    public String host;
    public int port;
}
