// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.Listener.
package com.inprise.vbroker.ProtocolEngine;

public interface Listener {
    ProtocolAdapter accept(long timeout);
    void destroy();
}
