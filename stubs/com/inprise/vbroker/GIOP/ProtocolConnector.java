// Stand-in for the commercial ORB's type com.inprise.vbroker.GIOP.ProtocolConnector. The stand-in
// ORB never defers a connection, so nothing given here is kept.
package com.inprise.vbroker.GIOP;

import com.inprise.vbroker.IIOP.ProfileBodyValue;
import com.inprise.vbroker.IOP.IORValue;
import com.inprise.vbroker.ProtocolEngine.ClientConnectionManager;
import com.inprise.vbroker.ProtocolEngine.ManagedClientEngineBid;
import com.inprise.vbroker.orb.ORB;

public class ProtocolConnector implements com.inprise.vbroker.ProtocolEngine.ProtocolConnector {
    public ProtocolConnector(ORB orb, ClientConnectionManager manager, ManagedClientEngineBid bid,
                             IORValue ior, ProfileBodyValue profile, int profileIndex, long timeout) {
    }
}
