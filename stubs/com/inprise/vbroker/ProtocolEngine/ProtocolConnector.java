// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.ProtocolConnector.
package com.inprise.vbroker.ProtocolEngine;

public interface ProtocolConnector {
}
