// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.ServerConnectionManager.
package com.inprise.vbroker.ProtocolEngine;

public class ServerConnectionManager {
    private ServerEngine _engine;

    public ServerConnectionManager(ServerEngine engine) {
        _engine = engine;
    }

    public ServerEngine getEngine() {
        return _engine;
    }
}
