package sellatix.util.proxy;

import java.io.IOException;
import java.util.Collection;

/**
 * Client of a sckfwd (SOCKS-like) proxy server.
 * <p>
 * Queries the local address as seen by the server (WHOAMI) and the
 * list of clients the server forwards for (CLIENTS), and issues
 * CONNECT and BIND requests.  For version 5 servers the control
 * connection is closed after each query.
 */
class Sckfwd
{
    /**
     * Version requested on every new control connection. The method reply reports which version
     * the server actually speaks, 3 or 5.
     */
    static final int SCKFWD_VER = 3;
    static final int SCKFWD_V5 = 5;

    static final int SCKFWD_NO_AUTH = 0;
    static final int SCKFWD_GSSAPI  = 1;
    static final int SCKFWD_UIDPWD  = 2;
    static final int SCKFWD_NONE    = 255;

    static final int SCKFWD_CONNECT = 1;
    static final int SCKFWD_BIND    = 2;
    static final int SCKFWD_UDP     = 3;
    static final int SCKFWD_WHOAMI  = 4;
    static final int SCKFWD_CLIENTS = 5;

    static final int SCKFWD_IPV4 = 1;
    static final int SCKFWD_NAME = 3;
    static final int SCKFWD_IPV6 = 4;

    static final int SCKFWD_SUCCEEDED                 = 0x00;
    static final int SCKFWD_FAILED                    = 0x01;
    static final int SCKFWD_DISALLOWED                = 0x02;
    static final int SCKFWD_UNREACHABLE_NET           = 0x03;
    static final int SCKFWD_UNREACHABLE_HOST          = 0x04;
    static final int SCKFWD_REFUSED                   = 0x05;
    static final int SCKFWD_EXPIRED                   = 0x06;
    static final int SCKFWD_UNSUPPORTED_COMMAND       = 0x07;
    static final int SCKFWD_UNSUPPORTED_ADDRESS       = 0x08;

    private String            _host;
    private int               _port;
    private SckfwdIo          _io;
    private SckfwdMethodReply _authMethod;
    private SckfwdWhoamiReply _whoami;
    private SckfwdClientsReply _clients;
    private long              _lastUpdated;
    private long              _failures;

    public Sckfwd(String socksHost, int socksPort)
        throws
            IOException
    {
        _host    = socksHost;
        _port    = socksPort;
        // Method negotiation has to come before the WHOAMI and CLIENTS requests on the same
        // connection. closeIfV5() runs last because a V5 control connection is closed after the
        // queries.
        _io      = new SckfwdIo(SCKFWD_VER,getHost(),getPort());
        try
        {
            _authMethod = authMethod();
            _whoami  = whoami();
            _clients = clients(_whoami);
        }
        catch (IOException e)
        {
            // No object is left to hold the connection, so it is closed here.
            try { _io.destroy(); } catch (IOException x) { }
            throw (e);
        }
        closeIfV5();
        _lastUpdated = System.currentTimeMillis();
        _failures = 0L;
        if (CtcProxyFactory.debug() == true)
        {
            CtcProxyFactory.println(this.toString()+" changed:"+_clients);
        }
    }

    public Sckfwd(String socksHost, int socksPort, Collection clients)
        throws
            IOException
    {
        _host    = socksHost;
        _port    = socksPort;
        _io      = new SckfwdIo(SCKFWD_VER,getHost(),getPort());
        try
        {
            _authMethod = authMethod();
            _whoami  = whoami();
            // Uses the given client list instead of asking the server, though WHOAMI is still
            // queried.
            _clients = new SckfwdClientsReply(getHost(),clients);
        }
        catch (IOException e)
        {
            try { _io.destroy(); } catch (IOException x) { }
            throw (e);
        }
        closeIfV5();
        _lastUpdated = System.currentTimeMillis();
        _failures = 0L;
        if (CtcProxyFactory.debug() == true)
        {
            CtcProxyFactory.println(this.toString()+" changed:"+_clients);
        }
    }

    private synchronized SckfwdMethodReply authMethod()
        throws
            IOException
    {
        int[] methods = new int[1];
        methods[0] = SCKFWD_NO_AUTH;
        _io.writeMethods(methods);
        return(new SckfwdMethodReply(_io,methods));
    }

    private synchronized SckfwdWhoamiReply whoami()
        throws
            IOException
    {
        _io.writeWhoami();
        return(new SckfwdWhoamiReply(_io));
    }

    private synchronized SckfwdClientsReply clients(SckfwdWhoamiReply reply)
        throws
            IOException
    {
        _io.writeClients();
        return(new SckfwdClientsReply(reply.getHost(),_io));
    }

    private synchronized void closeIfV5()
    {
        // For V5 servers the control connection is dropped and _io is left null. validate() opens
        // a new one when it runs again.
        if (_authMethod.getVersion() == SCKFWD_V5)
        {
            try
            {
                _io.destroy();
            }
            catch (IOException ex)
            {
                if (CtcProxyFactory.debug() == true)
                {
                    CtcProxyFactory.println("closeIfV5: "+ex);
                }
            }
            _io = null;
        }
    }

    String getHost()
    {
        return(_host);
    }

    int getPort()
    {
        return(_port);
    }

    String getLocalHost()
    {
        return(_whoami.getHost());
    }

    long countFailure()
    {
        // Each call counts one more failure and returns the new count. The first call after a
        // reset returns 1.
        return(++_failures);
    }

    void expire()
    {
        clearClients();
        // clearClients() stamps the current time, so this reset to 0 is what makes expired()
        // return true afterwards.
        _lastUpdated = 0L;
    }

    boolean expired()
    {
        // True once more than CtcProxyFactory.timeout() milliseconds have passed since the last
        // update.
        return((System.currentTimeMillis()-_lastUpdated) > CtcProxyFactory.timeout());
    }

    synchronized boolean validate()
        throws
            IOException
    {
        boolean result = false;
        // Contacts the server only when the cache has expired. It returns true only if the client
        // list changed; a changed whoami alone returns false.
        if (expired() == true)
        {
            SckfwdWhoamiReply whoami;
            SckfwdClientsReply clients;

            try
            {
                if (_io == null)
                {
                    _io      = new SckfwdIo(SCKFWD_VER,getHost(),getPort());
                    _authMethod = authMethod();
                }
                whoami   = this.whoami();
                clients = this.clients(whoami);
            }
            catch (IOException e)
            {
                // Drops the connection so the next call reconnects and renegotiates. _lastUpdated
                // is left as it was, so the cache stays expired. A failed close does not hide e.
                if (_io != null)
                {
                    try { _io.destroy(); } catch (IOException x) { }
                    _io = null;
                }
                throw (e);
            }

            if (_whoami.equals(whoami) == false)
            {
                _whoami = whoami;
            }

            if (_clients.equals(clients) == false)
            {
                _clients = clients;
                result = true;
            }

            closeIfV5();

            _lastUpdated = System.currentTimeMillis();
            _failures = 0L;
            if (CtcProxyFactory.debug() == true)
            {
                CtcProxyFactory.println(this.toString()+(result ? " changed:" : " no change:")+_clients);
            }
        }
        return(result);
    }

    /**
     * Check if this CTC server should be used as a proxy for an
     * external client, using the cached list of proxy-served clients.
     * <p>
     * If the cached list has expired (see <code>expired()</code>), the
     * client is not considered proxied.
     *
     * @return true if this CTC server will proxy for the client, and false otherwise
     */
    synchronized boolean willProxyFor(String client)
    {
        // An expired list counts as no clients. This method does not refresh it; validate() does.
        if (expired() == true)
        {
            return(false);
        }
        return(_clients.hasClient(client));
    }

    boolean proxiesReusable()
    {
        return(_authMethod.getVersion() == SCKFWD_VER);
    }

    SckfwdIo createIo()
        throws
            IOException
    {
        // Opens a new connection at the negotiated version and completes method negotiation. The
        // reply itself is not kept. A failed negotiation closes the connection.
        SckfwdIo io = new SckfwdIo(_authMethod.getVersion(),getHost(),getPort());
        int[] methods = new int[1];
        methods[0] = SCKFWD_NO_AUTH;
        try
        {
            io.writeMethods(methods);
            new SckfwdMethodReply(io,methods);
        }
        catch (IOException e)
        {
            try { io.destroy(); } catch (IOException x) { }
            throw (e);
        }
        return(io);
    }

    synchronized Collection getClients()
        throws
            IOException
    {
        // Expiring first makes validate() query the server instead of returning the cached list.
        this.expire();
        this.validate();      // force update
        return(_clients.clients());
    }

    synchronized void setClients(Collection clients)
        throws
            IOException
    {
        _clients = new SckfwdClientsReply(getHost(),clients);
        _lastUpdated = System.currentTimeMillis();
        _failures = 0L;
        if (CtcProxyFactory.debug() == true)
        {
            CtcProxyFactory.println(this.toString()+" changed:"+_clients);
        }
    }

    /**
     * Attempt to disable any active proxy-ing to this ctc server.
     */
    synchronized void clearClients()
    {
        _clients = new SckfwdClientsReply(getHost());
        _lastUpdated = System.currentTimeMillis();
        _failures = 0L;
        if (CtcProxyFactory.debug() == true)
        {
            CtcProxyFactory.println(this.toString()+" changed:"+_clients);
        }
    }

    synchronized SckfwdRequestReply connect(String destHost, int destPort)
        throws
            IOException
    {
        _io.writeConnect(destHost,destPort);
        return(new SckfwdRequestReply(_io));
    }

    /**
     * Initiates a BIND operation using this sckfwd proxy.  The bind is
     * always requested for the local address as seen by the sckfwd host
     * (whoami), so the given host is ignored.  The resulting
     * <code>SckfwdRequestReply</code> must be checked to adjust the bound
     * address/port.
     *
     * @param ctcHost destination ip address or host name (ignored)
     * @param ctcPort destination port
     * @return a request reply containing accepted dest address, port,
     *         or an error
     */
    synchronized SckfwdRequestReply bind(String ctcHost, int ctcPort)
        throws
            IOException
    {
        // The bind is requested for the whoami address, and ctcHost is not used.
        _io.writeBind(_whoami.getHost(),ctcPort);
        return(new SckfwdRequestReply(_io));
    }

    /**
     * Human readable sckfwd instance to help distinguish
     * this instance from another.
     */
    public String name()
    {
        return(getHost()+":"+getPort()+"/f="+_failures+"/whoami="+_whoami.getHost());
    }

    public String toString()
    {
        long elapsed = System.currentTimeMillis()-_lastUpdated;
        return(getHost()+":"+getPort()+" ("+elapsed+"ms)");
    }
}
