package sellatix.util.proxy;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An abstract representation of a proxyified <code>ServerSocket</code>.
 * <p>
 * The <code>accept</code> method either creates a <code>CtcProxy</code> for a
 * directly accepted connection, or selects (or creates and caches) a
 * <code>CtcProxy</code> that can be used to forward a connection before it is accepted.
 */
public class CtcServerProxy
{
    private String _targetHost;
    private int _targetPort;
    private ServerSocket _socket;
    private boolean _expired;
    private HashMap _bindings; // maps key ("ctc.host:proxy.host:proxy.port") -> CtcBinding
    private ArrayList _queue;
    private volatile Thread _acceptor;

    /**
     * Create a server proxy
     *
     * @param host host name/ip number that clients use to reach this server
     * @param port server listening port number (may be 0 to select unused
     *             port)
     */
    public CtcServerProxy(String host, int port) throws IOException, UnknownHostException
    {
        // try to keep _targetHost as it was given (host name or ip).
        // we want something that clients can use to try to get here
        _targetHost = host;

        // accept connections from any ip address
        InetAddress addr = InetAddress.getByName("0.0.0.0");
        // Binds every local interface with a backlog of 50. A port of 0 lets the system pick a
        // free port.
        _socket = new ServerSocket(port,50,addr);
        // Reads back the real port, so a requested port of 0 becomes the chosen one. This value
        // goes into every proxy and into getKey().
        _targetPort = _socket.getLocalPort();

        _expired = false;
        _bindings = new HashMap();
        _queue = new ArrayList();

        // _acceptor is set before start() because both acceptor loops run only while it is
        // non-null. _queue must already exist here, since the thread enqueues into it.
        _acceptor = new Thread(new AcceptorV3(),"AcceptorV3:"+this);
        _acceptor.start();
    }

    /**
     * Attempt to create an <code>CtcProxy</code> for an external IP address.
     */
    public CtcProxy accept(String ipAddr)
        throws
            IOException
    {
        CtcProxy proxy = null;
        // A null key means no sckfwd server forwards for this address, so the connection is
        // treated as direct.
        String key = CtcProxyFactory.proxyFor(ipAddr);
        if (key == null)
        {
            try
            {
                // With a forwarder, the proxy advertises the local address as that forwarder sees
                // it (whoami).
                Sckfwd sckfwd = CtcProxyFactory.getServer(ipAddr);
                proxy = new CtcProxy(ipAddr,_targetHost,_targetPort,
                    null,sckfwd,sckfwd.getLocalHost(),_targetPort);
                if (CtcProxyFactory.debug() == true)
                {
                    CtcProxyFactory.println("direct accept NAT(ok): "+proxy);
                }
            }
            catch (IOException ex)
            {
                // If the forwarder lookup fails, the proxy still works without one and advertises
                // _targetHost instead.
                proxy = new CtcProxy(ipAddr,_targetHost,_targetPort,
                    null,null,_targetHost,_targetPort);
                if (CtcProxyFactory.debug() == true)
                {
                    CtcProxyFactory.println("direct accept NAT(not-ok): "+proxy);
                }
            }
            CtcProxyFactory.addProxy(proxy);
        }
        else
        {
            // found a proxy through which the address can connect to this server
            proxy = this.accept(key,ipAddr);
        }
        return(proxy);
    }

    /**
     * Lookup or create a proxy given a server key ("ctc.host:proxy.host:proxy.port" string)
     */
    CtcProxy accept(String key, String ipAddr)
        throws
            IOException
    {
        CtcProxy proxy = null;
        // All lookups and updates of bindings happen under this lock, so two callers cannot both
        // create a binding or proxy for the same key and address.
        synchronized (_bindings)
        {
            CtcBinding binding = (CtcBinding)_bindings.get(key);
            if (binding == null)
            {
                binding = new CtcBinding(key);
                _bindings.put(key,binding);
            }

            // got a binding to the specified server
            proxy = binding.get(ipAddr);
            // An expired proxy is dropped here, so a fresh one is built below.
            if ((proxy != null) && (proxy.expired() == true))
            {
                binding.remove(ipAddr);
                proxy = null;
            }

            if (proxy == null)
            {
                Sckfwd sckfwd = CtcProxyFactory.getServer(key);
                // Only version 3 servers let one BIND be shared by several clients. Version 5
                // servers need their own control connection per bind.
                if (sckfwd.proxiesReusable() == true)
                {
                    // try to provide a V3 proxy based on another proxy that does the same thing
                    // i.e. reuse the binding
                    CtcProxy exist = binding.any();
                    if (exist == null)
                    {
                        // Only the first proxy of a binding issues a BIND. Later proxies copy it
                        // through the existing one.
                        SckfwdRequestReply bindReply = sckfwd.bind(_targetHost,_targetPort);
                        proxy = new CtcProxy(ipAddr,_targetHost,_targetPort,
                            null,sckfwd,bindReply.getHost(),bindReply.getPort());
                        if (CtcProxyFactory.debug() == true)
                        {
                            CtcProxyFactory.println("proxy accept new binding: "+proxy);
                        }
                    }
                    else
                    {
                        // create a proxy that uses an existing binding
                        proxy = new CtcProxy(ipAddr,_targetHost,_targetPort,exist);
                        if (CtcProxyFactory.debug() == true)
                        {
                            CtcProxyFactory.println("proxy accept old binding: "+proxy);
                        }
                    }
                }
                else
                {
                    // need to set up forwarding as a V5 connection
                    SckfwdIo io = sckfwd.createIo();
                    if (CtcProxyFactory.debug() == true)
                    {
                        CtcProxyFactory.println("xxx writeBind("+sckfwd.getLocalHost()+":"+_targetPort+")...");
                    }
                    // The first reply, read right away, gives the address and port the server
                    // bound. The second reply, sent when a client connects, is read by AcceptorV5.
                    // A failed request closes the connection.
                    SckfwdRequestReply bindReply;
                    try
                    {
                        io.writeBind(sckfwd.getLocalHost(),_targetPort);
                        bindReply = new SckfwdRequestReply(io); // returns the NAT address/port
                    }
                    catch (IOException e)
                    {
                        try { io.destroy(); } catch (IOException x) { }
                        throw (e);
                    }
                    if (CtcProxyFactory.debug() == true)
                    {
                        CtcProxyFactory.println("xxx SckfwdRequestReply(): "+bindReply);
                    }

                    proxy = new CtcProxy(ipAddr,_targetHost,_targetPort,
                        io,sckfwd,bindReply.getHost(),bindReply.getPort());

                    // add a new thread to queue the resulting server socket when it arrives as a V5 bind-ok
                    Thread acceptor = new Thread(new AcceptorV5(proxy),"AcceptorV5:"+proxy);
                    acceptor.start();
                    if (CtcProxyFactory.debug() == true)
                    {
                        CtcProxyFactory.println("proxy accept binding: "+proxy);
                    }
                }

                // invalidate any similar entries in other servers
                Iterator i = _bindings.values().iterator();
                while (i.hasNext() == true)
                {
                    CtcBinding b = (CtcBinding)i.next();
                    b.remove(ipAddr);
                }
                binding.put(ipAddr,proxy);
                CtcProxyFactory.addProxy(proxy);
            }
        }
        return(proxy);
    }

    /**
     * The queue holds either an accepted Socket or the IOException an acceptor hit.
     */
    private void enqueue(Object o)
    {
        synchronized (_queue)
        {
            _queue.add(o);
            _queue.notifyAll(); // AcceptorV3 may wait on the queue beside the callers of accept()
        }
    }

    private Object dequeue()
        throws
            IOException
    {
        synchronized (_queue)
        {
            // Waits until an acceptor enqueues something. Entries come out in the order they went
            // in. Taking one wakes AcceptorV3 if it waits for its error to be taken.
            while (_queue.size() == 0)
            {
                try { _queue.wait(); } catch (InterruptedException e)
                {
                    // An interrupted wait reaches accept() callers as an IOException.
                    throw new IOException(e.getMessage());
                }
            }
            _queue.notifyAll();
            return(_queue.remove(0));
        }
    }

    /**
     * Accepts direct connections on the listening socket.
     * <p>
     * Sets the timeout of each accepted socket to 0 (no timeout) and puts it
     * (or the exception raised by accept) in the queue for accept().
     */
    private class AcceptorV3 implements Runnable
    {
        public void run()
        {
            if (CtcProxyFactory.debug() == true)
            {
                CtcProxyFactory.println("xxx AcceptorV3("+CtcServerProxy.this+") started");
            }
            // A failed accept is enqueued rather than ending the loop, so a caller blocked in
            // accept() receives the error; the next accept waits until that error is taken. The
            // socket is kept here, since close() clears _socket.
            ServerSocket socket = _socket;
            while (_acceptor != null)
            {
                try
                {
                    if (CtcProxyFactory.debug() == true)
                    {
                        CtcProxyFactory.println("xxx AcceptorV3: waiting for connection");
                    }
                    Socket s = socket.accept();
                    if (CtcProxyFactory.debug() == true)
                    {
                        CtcProxyFactory.println("xxx AcceptorV3: enqueuing "+s);
                    }
                    s.setSoTimeout(0); // no timeout
                    enqueue(s);
                }
                catch (IOException e)
                {
                    if (CtcProxyFactory.debug() == true)
                    {
                        CtcProxyFactory.println("xxx AcceptorV3: enqueuing "+e);
                    }
                    enqueue(e); // exception when accept() is performed
                    synchronized (_queue)
                    {
                        while ((_acceptor != null) && (_queue.contains(e) == true))
                        {
                            try { _queue.wait(); } catch (InterruptedException x) { }
                        }
                    }
                }
            }
            if (CtcProxyFactory.debug() == true)
            {
                CtcProxyFactory.println("xxx AcceptorV3("+CtcServerProxy.this+") stopped");
            }
        }
    }

    /**
     * Wait for a single (BIND)-OK reply to arrive on the already connected
     * <code>SckfwdIO</code>.  When this reply is read, assume that a new
     * connection has been established, and set its timeout
     * to 0 (no timeout) before making it available later to<code>accept()</code>.
     */
    private class AcceptorV5 implements Runnable
    {
        private CtcProxy _proxy;

        AcceptorV5(CtcProxy proxy)
        {
            _proxy = proxy;
        }

        /**
         * Closes the forwarded socket so a failed bind does not leave it open. A failure to close
         * is only logged.
         */
        private void fail(Exception e)
        {
            if (CtcProxyFactory.debug() == true)
            {
                CtcProxyFactory.println("xxx AcceptorV5: no req reply "+e);
            }
            try { _proxy.getSocket().close(); } catch (IOException x)
            {
                if (CtcProxyFactory.debug() == true)
                {
                    CtcProxyFactory.println("xxx AcceptorV5: close "+x);
                }
            }
        }

        public void run()
        {
            int timeouts = 0;
            if (CtcProxyFactory.debug() == true)
            {
                CtcProxyFactory.println("xxx AcceptorV5("+_proxy+") started");
            }

            // stay in thread until this server proxy is closed
            while (_acceptor != null)
            {
                try
                {
                    if (CtcProxyFactory.debug() == true)
                    {
                        CtcProxyFactory.println("xxx AcceptorV5: reading reply "+_proxy);
                    }
                    SckfwdRequestReply reply = new SckfwdRequestReply(_proxy.getIo());
                    if (CtcProxyFactory.debug() == true)
                    {
                        CtcProxyFactory.println("xxx AcceptorV5: request reply "+reply);
                        CtcProxyFactory.println("xxx AcceptorV5: enqueuing "+_proxy);
                    }
                    Socket s = _proxy.getSocket();
                    s.setSoTimeout(0);
                    enqueue(s);
                    // A V5 bind yields a single connection, so the thread ends after the first
                    // reply.
                    break;
                }
                catch (InterruptedIOException e)
                {
                    // Up to 15 timeouts are tolerated. The 16th closes the socket and enqueues the
                    // exception.
                    timeouts++;
                    if (timeouts <= 15)
                    {
                        continue;
                    }
                    else
                    {
                        fail(e);
                        enqueue(e);
                        break;
                    }
                }
                catch (IOException e)
                {
                    fail(e);
                    enqueue(e);
                    break;
                }
            }
            if (CtcProxyFactory.debug() == true)
            {
                CtcProxyFactory.println("xxx AcceptorV5("+_proxy+") stopped");
            }
        }
    }

    /**
     * Return either a directly connected socket, or one that was connected
     * through a fwd proxy.
     */
    public Socket accept()
        throws
            IOException
    {
        // Blocks until either acceptor thread supplies a socket or an error.
        Object o = dequeue();
        if (o instanceof Socket)
        {
            if (CtcProxyFactory.debug() == true)
            {
                CtcProxyFactory.println("xxx accept(): got a "+o);
            }
            return((Socket)o);
        }
        if (o instanceof IOException)
        {
            if (CtcProxyFactory.debug() == true)
            {
                CtcProxyFactory.println("xxx accept(): got an "+o);
            }
            throw ((IOException)o);
        }
        // Both acceptors enqueue only Socket or IOException entries.
        if (CtcProxyFactory.debug() == true)
        {
            CtcProxyFactory.println("xxx accept(): bad entry in queue "+o);
        }
        throw new IOException("Invalid type in accept queue.");
    }

    public boolean expired()
    {
        return(_expired);
    }

    /**
     * Marks this server proxy as expired.
     */
    public void expire()
    {
        _expired = true;
    }

    public void close()
        throws
            IOException
    {
        // Closing the listening socket makes a blocked _socket.accept() throw. Clearing _acceptor
        // then ends the acceptor loops, and the interrupt wakes any blocking wait.
        expire();
        _socket.close();
        _socket = null;
        Thread t = _acceptor;
        _acceptor = null;
        t.interrupt();
    }

    public String getHost()
    {
        return(_targetHost);
    }

    public int getPort()
    {
        return(_targetPort);
    }

    public String getKey()
    {
        return(CtcProxyFactory.key(_targetHost,_targetPort));
    }

    public ServerSocket getSocket()
    {
        return(_socket);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        Iterator i = _bindings.values().iterator();
        sb.append('(');
        while (i.hasNext() == true)
        {
            sb.append(i.next().toString());
            if (i.hasNext() == true)
            {
                sb.append(' ');
            }
        }
        sb.append(") -> ");
        sb.append(CtcProxyFactory.key(_targetHost,_targetPort));
        return(sb.toString());
    }

}
