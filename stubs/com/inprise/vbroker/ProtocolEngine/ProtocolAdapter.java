// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.ProtocolAdapter.
package com.inprise.vbroker.ProtocolEngine;

public interface ProtocolAdapter {
}
