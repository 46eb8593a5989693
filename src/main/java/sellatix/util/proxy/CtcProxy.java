package sellatix.util.proxy;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A CtcProxy is a proxy for a single connection.
 */
public class CtcProxy {
/**************
 *  Members  *
 **************/

  private String _bindHost;
  private String _targetHost;
  private int _targetPort;
  private boolean _expired;
  private long _created;
  private SckfwdIo _sckfwdIo;
  private Sckfwd _proxy;
  private String _proxyHost;
  private int _proxyPort;

/********************
 *  Constructor(s)  *
 ********************/

  /** Create a proxy for the specified host. */
  CtcProxy(String host, int port) throws IOException {
    _bindHost = null;
    _targetHost = host;
    _targetPort = port;
    _expired = false;
    _created = System.currentTimeMillis();
    _sckfwdIo = null;

    // Try to get a Sckfwd proxy server.
    String proxyName = CtcProxyFactory.proxyFor(host);

    // A null from proxyFor means a direct connection. The proxy host and port then equal the
    // target, so isProxying() is false.
    if (proxyName == null) {
      // No proxy required...
      _proxy = null;
      _proxyHost = host;
      _proxyPort = port;

      // ... but still look up the server for this host.
      try {
	// Lookup failures are ignored because a direct connection does not need the server.
	CtcProxyFactory.getServer(host);
      } catch(IOException exc) {
	/* Ignore the exception. */
      }
    } else {
      _proxy = CtcProxyFactory.getServer(proxyName);
      SckfwdRequestReply req = null;
      if (_proxy.proxiesReusable()) {
	// The proxy can be reused, so ask it to connect directly.
	req = _proxy.connect(host, port);
      } else {
	// If we can't re-use the same connection more than once, use a dedicated connection.
	_sckfwdIo = _proxy.createIo();
	if (CtcProxyFactory.debug()) CtcProxyFactory.println("xxx writeConnect(" + host + ":" + port + ")...");
	try {
	  _sckfwdIo.writeConnect(host, port);
	  req = new SckfwdRequestReply(_sckfwdIo);
	} catch (IOException exc) {
	  // A refused or failed request closes the dedicated connection.
	  try { _sckfwdIo.destroy(); } catch (IOException x) { }
	  throw exc;
	}
	if (CtcProxyFactory.debug()) CtcProxyFactory.println("xxx SckfwdRequestReply(): " + req);
	// A dedicated connection starts out expired, so expired() returns true at once without the
	// timeout or willProxyFor check.
	_expired = true;
      }

      _proxyHost = req.getHost();
      _proxyPort = req.getPort();
    }

    // Reset after the connect exchange so the timeout counts from when the proxy is ready, not
    // from before the lookup.
    _created = System.currentTimeMillis(); // really do create it now
  }

  /** Internal constructor to handle cloning and fixed-bind proxies. */
  CtcProxy(String bindHost, String host, int port,
	   SckfwdIo sckfwdIo, Sckfwd proxy, String proxyHost, int proxyPort) {
    _bindHost = bindHost;
    _targetHost = host;
    _targetPort = port;
    // Only proxies holding a dedicated SckfwdIo start expired, which matches the main constructor.
    _expired = (sckfwdIo != null);
    _created = System.currentTimeMillis();
    _sckfwdIo = sckfwdIo;
    _proxy = proxy;
    _proxyHost = proxyHost;
    _proxyPort = proxyPort;
  }

  /** Create a clone for binding purposes. */
  CtcProxy(String bindHost, String host, int port, CtcProxy old) {
    // A clone shares the old proxy's server and host/port but not its SckfwdIo, so its getSocket
    // opens a fresh socket instead of reusing a dedicated stream.
    this(bindHost, host, port, null, old._proxy, old._proxyHost, old._proxyPort);
  }

/*********************
 *  Public Methods   *
 *********************/

  /** Determine if this proxy has expired */
  public boolean expired() {
    // Only check once
    if (!_expired) {
      if (_proxy == null) {
	// Anything uncached expires after the factory timeout
	_expired = System.currentTimeMillis() - _created > CtcProxyFactory.timeout();
      } else {
	// A bound proxy is checked against its bind host rather than its target.
	if (_bindHost == null) {
	  _expired = !CtcProxyFactory.willProxyFor(_proxy, _targetHost);
	} else {
	  _expired = !CtcProxyFactory.willProxyFor(_proxy, _bindHost);	  
	}
      }
      // The factory is told only on the first transition to expired. expire() below sets the flag
      // without telling the factory.
      if (_expired) {
	CtcProxyFactory.expire(this);
      }
    }
    return _expired;
  }

  /** Expire this proxy */
  public void expire() {
    _expired = true;
  }

  /** Get the host/port key that was used to make this proxy. */
  public String getKey() {
    if (_bindHost == null) {
      return CtcProxyFactory.key(_targetHost, _targetPort);
    } else {
      return _bindHost + "->" + CtcProxyFactory.key(_targetHost, _targetPort);
    }
  }

  /** Get the host/port that this proxy is using (may be this.host). */
  public String getHost() {
    return _proxyHost;
  }

  /** Get the host/port that this proxy is using (may be this.port). */
  public int getPort() {
    return _proxyPort;
  }

  /** Get the Sckfwd proxy (may be null). */
  Sckfwd getProxy() {
    return _proxy;
  }

  /** Get the SckfwdIo that this proxy is using (may be null). */
  SckfwdIo getIo() {
    return _sckfwdIo;
  }

  /** Get whether or not this proxy is actually using a different host/port. */
  public boolean isProxying() {
    return
      ((!(_targetHost.equals(_proxyHost))) ||
       (_targetPort != _proxyPort));
  }

  /**
   * A SocketFetcher is a class designed to open a Socket on its own thread
   * so that the open can be given up if it doesn't happen quickly enough.
   */
  private class SocketFetcher implements Runnable {
    private String _host;
    private int _port;
    private InetAddress _localHost;
    private int _localPort;
    private boolean _aborted;
    private Socket _socket;
    private IOException _failure;

    SocketFetcher(String host, int port, InetAddress localHost, int localPort) {
      _host = host;
      _port = port;
      _localHost = localHost;
      _localPort = localPort;
      _aborted = false;
      _socket = null;
      _failure = null;
    }

    public void run() {
      try {
	// Try to get a socket
	Socket socket;
	if (_localHost != null) {
	  socket = new Socket(_host, _port, _localHost, _localPort);
	} else {
	  socket = new Socket(_host, _port);
	}

	// Notify that we have one.
	synchronized(this) {
	  // If aborted, close, otherwise save and notify.
	  if (_aborted) {
	    socket.close();
	  } else {
	    _socket = socket;
	    notify();
	  }
	}
      } catch(IOException exc) {
	synchronized(this) {
	  _failure = exc;
	  notify();
	}
      }
    }

    void abort() {
      _aborted = true;
    }

    Socket getSocket() {
      return _socket;
    }

    IOException getFailure() {
      return _failure;
    }
  }

  private Socket openSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    SocketFetcher fetcher = new SocketFetcher(_proxyHost, _proxyPort, localHost, localPort);
    Thread thread = new Thread(fetcher, "Socket for " + _proxyHost + ":" + _proxyPort);
    // The lock is taken before the thread starts, so the fetcher's notify cannot arrive before
    // wait begins. The wait is 1000 * 60 = 60000 ms.
    synchronized(fetcher) {
      thread.start();
      try { fetcher.wait(1000 * 60); } catch(InterruptedException exc) { }
      // A null socket here covers both a timeout and a failure reported by the fetcher.
      if (fetcher.getSocket() == null) {
	// Clean up and throw an exception
	fetcher.abort();
	thread.interrupt();

	// Throw an easy exception
	IOException exc = fetcher.getFailure();
	if (exc == null) {
	  throw new ConnectException("Timeout opening " + _proxyHost + ":" + _proxyPort);
	} else {
	  // The cause's message is kept, but the exception is re-thrown as a ConnectException.
	  throw new ConnectException(exc.getMessage() + " opening " + _proxyHost + ":" + _proxyPort);
	}
      }
    }
    return fetcher.getSocket();
  }

  /** Get a socket to the destination host/port. */
  public Socket getSocket(InetAddress localHost, int localPort) throws IOException {
    if (_sckfwdIo != null) {
      return _sckfwdIo.getSocket();
    } else {
      return openSocket(_proxyHost, _proxyPort, localHost, localPort);
    }
  }

  /** Get a socket to the destination host/port. */
  public Socket getSocket() throws IOException, UnknownHostException {
    // With a null local host the port is not used, so -1 is never bound.
    return getSocket(null, -1);
  }

  public String toString() {
    StringBuffer sbuf = new StringBuffer();
    if (_bindHost == null) {
      if (isProxying()) {
	sbuf.append(CtcProxyFactory.key(_proxyHost, _proxyPort));
      } else {
	sbuf.append("no-proxy");
      }
    } else {
      if (isProxying()) {
	sbuf.append(_bindHost);
	sbuf.append("->");
	sbuf.append(CtcProxyFactory.key(_proxyHost, _proxyPort));
      } else {
	sbuf.append("no-proxy(");
	sbuf.append(_bindHost);
	sbuf.append(")");
      }
    }
    sbuf.append("->");
    sbuf.append(CtcProxyFactory.key(_targetHost, _targetPort));
    // Only unproxied entries show their age, because only those expire by time.
    if (_proxy == null) {
      sbuf.append(" (");
      sbuf.append(System.currentTimeMillis() - _created);
      sbuf.append("ms)");
    } else {
      sbuf.append(" (");
      sbuf.append(_proxy.toString());
      sbuf.append(")");
    }
    if (_expired) sbuf.append(" (expired)");
    return sbuf.toString();
  }

  /** Get the bind host (may be null). */
  String getBindHost() {
    return _bindHost;
  }

  /** Get the proxy string. */
  String proxyString() {
    return CtcProxyFactory.key(_proxyHost, _proxyPort);
  }
}
