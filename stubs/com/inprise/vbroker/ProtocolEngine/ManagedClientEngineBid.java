// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.ManagedClientEngineBid.
package com.inprise.vbroker.ProtocolEngine;

public interface ManagedClientEngineBid {
    int bid();
    ProtocolConnection connect(String host, long timeOut);
    ProtocolConnector getConnector(long timeOut);
    org.omg.CORBA.Object target();
    String transport();
}
