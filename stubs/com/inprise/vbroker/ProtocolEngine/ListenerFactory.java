// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.ListenerFactory.
package com.inprise.vbroker.ProtocolEngine;

public interface ListenerFactory {
    Listener create(ServerConnectionManager scm, String propPrefix, String transport);
}
