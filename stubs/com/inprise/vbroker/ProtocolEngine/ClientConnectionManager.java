// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.ClientConnectionManager.
// It pools no connections; create() makes the manager for a property prefix.
package com.inprise.vbroker.ProtocolEngine;

public class ClientConnectionManager {
    public ClientConnectionManager create(String propPrefix) {
        return new ClientConnectionManager();
    }

    public void shutdown() {
    }
}
