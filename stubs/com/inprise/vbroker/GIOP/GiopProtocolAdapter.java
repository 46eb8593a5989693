// Stand-in for the commercial ORB's type com.inprise.vbroker.GIOP.GiopProtocolAdapter: holds the
// socket connection a listener accepted.
package com.inprise.vbroker.GIOP;

import com.inprise.vbroker.ProtocolEngine.ProtocolAdapter;
import com.inprise.vbroker.ProtocolEngine.ServerEngine;
import com.inprise.vbroker.ProtocolEngine.SocketConnection;
import com.inprise.vbroker.orb.ORB;

public class GiopProtocolAdapter implements ProtocolAdapter {
    private SocketConnection _connection;

    public GiopProtocolAdapter(ORB orb, SocketConnection connection, ServerEngine engine) {
        _connection = connection;
    }

    public SocketConnection getConnection() {
        return _connection;
    }
}
