// Stand-in for the commercial ORB's type com.inprise.vbroker.orb.TcpConnectionInfo (a marker here).
package com.inprise.vbroker.orb;

public interface TcpConnectionInfo {
}
