package sellatix.util.proxy;

import java.io.IOException;

class SckfwdWhoamiReply extends SckfwdRequestReply {
  SckfwdWhoamiReply(SckfwdIo sio) throws IOException {
    super(sio);
  }

  boolean isCompatible(int sendVersion, int replyVersion) {
    // only a version 3 request is accepted, answered with a version 3 or 5 reply
    return (sendVersion == Sckfwd.SCKFWD_VER) &&
      ((replyVersion == Sckfwd.SCKFWD_VER) ||
        (replyVersion == Sckfwd.SCKFWD_V5));
  }
}
