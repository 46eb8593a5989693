/*
 * An HTTP URL stream handler that hands out CtcHttpURLConnection objects, optionally built with a
 * proxy host and port that it exposes to callers.
 */
package sellatix.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import sun.net.www.protocol.http.Handler;

// Handler used to provide a proxyHost and proxyPort

public class CtcURLStreamHandler extends Handler {

  public CtcURLStreamHandler() {
    super();
  }

  public CtcURLStreamHandler (String proxyHost, int proxyPort) {
     super (proxyHost, proxyPort);
  }

  protected URLConnection openConnection(URL url) throws IOException {
    return (new CtcHttpURLConnection (url, this));
  }

  public String getProxy() {
      return (super.proxy);
  }

  public int getProxyPort() {
      return (super.proxyPort);
  }

}
