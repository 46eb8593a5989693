// Stand-in for the commercial ORB's type com.inprise.vbroker.GIOP.GiopConnection: holds the socket
// connection a client engine's bid made.
package com.inprise.vbroker.GIOP;

import com.inprise.vbroker.ProtocolEngine.ClientConnectionManager;
import com.inprise.vbroker.ProtocolEngine.ManagedClientEngineBid;
import com.inprise.vbroker.ProtocolEngine.ProtocolConnection;
import com.inprise.vbroker.ProtocolEngine.SocketConnection;
import com.inprise.vbroker.orb.ORB;

public class GiopConnection implements ProtocolConnection {
    private SocketConnection _connection;

    public GiopConnection(ORB orb, SocketConnection connection,
                          ClientConnectionManager manager, ManagedClientEngineBid bid) {
        _connection = connection;
    }

    public SocketConnection getConnection() {
        return _connection;
    }
}
