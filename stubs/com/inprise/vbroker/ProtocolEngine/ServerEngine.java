// Stand-in for the server engine of the commercial ORB: holds the host name it serves and the
// profile its listener publishes.
package com.inprise.vbroker.ProtocolEngine;

import com.inprise.vbroker.IOP.ProfileValue;

public class ServerEngine {
    private String _hostName;
    private ProfileValue _profile;

    public ServerEngine(String hostName) {
        _hostName = hostName;
    }

    public String getHostName() { return _hostName; }
    public void profile(ProfileValue profile) { _profile = profile; }
    public ProfileValue getProfile() { return _profile; }
}
