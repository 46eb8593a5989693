/*
 * Reads the server's answer to the method-selection greeting. First comes a version byte, checked
 * by readVersion using this class's isCompatible rule. Then comes the single method the server
 * chose, which must be one of the methods that were offered.
 */
package sellatix.util.proxy;

import java.io.IOException;

class SckfwdMethodReply extends SckfwdReply {
  private int _method;
  private int _version;

  SckfwdMethodReply(SckfwdIo sio, int methods[]) throws IOException {
    int i;

    _version = readVersion(sio);

    _method = sio.readByte();
    // Linear search: i ends equal to methods.length only when the chosen method is not in the
    // offered list. In that case the connection is closed before the exception is thrown.
    for (i = 0; (i < methods.length) && (_method != methods[i]); ++i) { }
    if (i >= methods.length) {
      sio.close();
      throw authException(_method);
    }
  }

  int getMethod() {
    return _method;
  }

  int getVersion() {
    return _version;
  }

  private IOException authException(int reason) {
    String reasonString;
    switch (reason) {
      case Sckfwd.SCKFWD_GSSAPI:
        reasonString = "SCKFWD GSSAPI authentication not supported";
        break;

      case Sckfwd.SCKFWD_UIDPWD:
        reasonString =
          "SCKFWD username/password authentication not supported";
        break;

      default:
        reasonString =
          "SCKFWD authentication type " + reason + " not supported";
        break;
    }
    return new IOException(reasonString);
  }

  public String toString() {
    return Integer.toString(_method);
  }

  /**
   * Ordering, equality and hashCode all use the method code alone, so two replies that choose the
   * same method are equal.
   */
  public int compareTo(Object o) {
    SckfwdMethodReply smr = (SckfwdMethodReply)o;
    return _method - smr._method;
  }

  public boolean equals(Object o) {
    return compareTo(o) == 0;
  }

  public int hashCode() {
    return _method;
  }

  boolean isCompatible(int sendVersion, int replyVersion) {
    // a version 3 request accepts a version 3 or 5 reply, a version 5 request only a version 5 reply
    return ((sendVersion == Sckfwd.SCKFWD_VER) &&
      ((replyVersion == Sckfwd.SCKFWD_VER) ||
        (replyVersion == Sckfwd.SCKFWD_V5))) ||
      ((sendVersion == Sckfwd.SCKFWD_V5) &&
        (replyVersion == Sckfwd.SCKFWD_V5));
  }
}
