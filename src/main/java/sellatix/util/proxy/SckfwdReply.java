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

  /**
   * Reads VER, REP (a failure code throws its IOException) and the reserved byte of a reply.
   * @return the address type (ATYP) that follows them
   */
  int readAddressType(SckfwdIo sio) throws IOException {
    readVersion(sio);

    int rep = sio.readByte();
    if (rep != Sckfwd.SCKFWD_SUCCEEDED) {
      // empty buffer, report error
      sio.skip(sio.available());
      throw sio.requestException(rep);
    }

    int rsv = sio.readByte();
    if (rsv != 0) {
      // empty buffer, report error
      sio.skip(sio.available());
      throw sio.protocolError("reserved byte (" + rsv + ") not zero");
    }

    return sio.readByte();
  }

  boolean isCompatible(int sendVersion, int replyVersion) {
    return (sendVersion == replyVersion);
  }

  public abstract int compareTo(Object o);
}
