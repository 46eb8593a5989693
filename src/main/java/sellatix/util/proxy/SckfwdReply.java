package sellatix.util.proxy;

import java.io.IOException;

abstract class SckfwdReply implements Comparable {
  int readVersion(SckfwdIo sio) throws IOException {
    int replyVersion = sio.readByte();

    if (!isCompatible(sio.getVersion(), replyVersion)) {
      sio.skip(sio.available());
      throw sio.protocolError("reply version " + replyVersion +
        " is not compatible with the send version " + sio.getVersion());
    }

    return replyVersion;
  }

  boolean isCompatible(int sendVersion, int replyVersion) {
    return (sendVersion == replyVersion);
  }

  public abstract int compareTo(Object o);
}
