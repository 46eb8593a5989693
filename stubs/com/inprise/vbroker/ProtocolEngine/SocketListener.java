// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.SocketListener.
package com.inprise.vbroker.ProtocolEngine;

public interface SocketListener extends Listener {
}
