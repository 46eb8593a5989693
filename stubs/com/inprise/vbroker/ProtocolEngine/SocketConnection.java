// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.SocketConnection.
package com.inprise.vbroker.ProtocolEngine;

public interface SocketConnection {
    void read(boolean reading, boolean blocking, byte[] buffer, int offset, int length, long timeout);
    void write(boolean writing, boolean blocking, byte[] buffer, int offset, int length, long timeout);
    void close();
}
