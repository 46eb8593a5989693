// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.ProtocolConnection.
package com.inprise.vbroker.ProtocolEngine;

public interface ProtocolConnection {
}
