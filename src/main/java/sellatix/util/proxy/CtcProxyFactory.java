/*
 * Keeps process-wide caches of outgoing proxy connections (CtcProxy), listening proxy endpoints
 * (CtcServerProxy) and Sckfwd servers on port 1080, each stored in a static map under a
 * "address:port" string. Every public entry point first resolves the host to its textual IP
 * address, so a name and its address share one entry. It then runs a Getter subclass through a
 * OnePerKey lock keyed by that address, so callers for the same address look up or create one at a
 * time while other addresses proceed. Each map is guarded by synchronizing on the map itself. The
 * expire methods mark objects dead and drop them from these maps, and proxyFor validates servers
 * in parallel when none already matches a host.
 */
package sellatix.util.proxy;

import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public
class CtcProxyFactory {
  

    /**
     * DEBUGGING
     */

    public static
    class Debug
    extends KDebug {

        public Debug(String name) {
            super(name);
        }

        public final
        void proxies() {
            // Each map's lock is held while it is iterated, so no other thread can change the map
            // mid-loop.
            println("CtcProxy list (CTC->NE connection): ");
            synchronized (_proxies) {
                for (Iterator i = _proxies.values().iterator();i.hasNext();) {
                    println("  " + i.next());
                }
            }
            println("CtcServerProxy list (NE->CTC connection): ");
            synchronized (_serverProxies) {
                for (Iterator i = _serverProxies.values().iterator();i.hasNext();) {
                    println("  " + i.next());
                }
            }
        }
        
        /**
         * The server set is copied under the _sckfwdServers lock, and that lock is released before
         * _proxies is locked, so this method never holds both at once.
         */
        public final
        void flush() {
            HashSet servers;
            synchronized(_sckfwdServers) {
                servers = new HashSet(_sckfwdServers.values());
            }
            Iterator i = servers.iterator();
            while (i.hasNext()) {
                Sckfwd server = (Sckfwd)i.next();
                synchronized(_proxies) {
                    Iterator j = _proxies.values().iterator();
                    while (j.hasNext()) {
                        CtcProxy proxy = (CtcProxy)j.next();
                        if (proxy.getProxy() == server) {
                            proxy.expire();
                            // Removing through the iterator keeps the loop valid while entries are
                            // dropped.
                            j.remove();
                            println("deleting: " + proxy);
                        }
                    }
                }
            }
        }

        /**
         * Prints one line per cached server: its host followed by its clients. getClients goes
         * through getServer and may contact the server; on failure the exception text replaces the
         * client list, and getClients has already expired that server.
         */
        public final
        void dump() {
            StringBuffer b = new StringBuffer();
            HashSet servers;
            synchronized(_sckfwdServers) {
                servers = new HashSet(_sckfwdServers.values());
            }
            Iterator i = servers.iterator();
            while (i.hasNext()) {
                Sckfwd server = (Sckfwd)i.next();
                String host = server.getHost();
                b.append(host).append(":");
                try {
                    Collection clients = CtcProxyFactory.getClients(host);
                    Iterator j = clients.iterator();
                    while (j.hasNext()) {
                        b.append(" ").append(j.next());
                    }
                } catch (IOException e) {
                    b.append(e.toString());
                }
                println(b.toString());
                // Empties the buffer so that each server's line starts fresh.
                b.setLength(0);
            }
        }
        
        /**
         * Exercises setClients on three addresses and getClients on one, printing any IOException
         * instead of stopping. The same collection is refilled between calls and is only cleared
         * after each call returns.
         */
        public final
        void test() {
            Collection c = new ArrayList();

            c.add("10.82.87.157");
            c.add("10.82.87.159");
            c.add("10.82.87.57");
            try {
                println("Setting clients for existing server.");
                CtcProxyFactory.setClients("10.82.87.58",c);
            } catch (IOException e) {
                println(e.toString());
            }

            c.clear();

            c.add("10.82.87.45");
            try {
                println("Setting clients for new server.");
                CtcProxyFactory.setClients("10.82.87.145",c);
            } catch (IOException e) {
                println(e.toString());
            }

            c.clear();

            c.add("10.82.87.2");
            try {
                println("Setting clients for non-existent server.");
                CtcProxyFactory.setClients("10.82.87.1",c);
            } catch (IOException e) {
                println(e.toString());
            }

            c.clear();

            try {
                println("Getting clients for non-existent server.");
                CtcProxyFactory.getClients("10.82.87.1");
            } catch (IOException e) {
                println(e.toString());
            }
        }
    }

    /**
     * debug() and println() below both delegate to this single instance.
     */
    private static final KDebug _debug = new Debug("CtcProxyFactory");

    public static
    boolean debug() {
        return _debug.on();
    }

    public static
    void println(String msg) {
        _debug.println(msg);
    }

    static
    long timeout() {
        // Reads "timeout" from the "ctc.proxy" preferences, passing 60 * 1000 = 60000 as the
        // fallback value.
        return Preferences.instance().getInt("ctc.proxy","timeout",60 * 1000);
    }


    /**
     * internal classes.
     */
    private static
    class RefCount {
        /**
         * The count is not synchronized by itself; OnePerKey reads and changes it only while
         * holding its _locks monitor.
         */
        private
        int _count = 0;

        public RefCount() { }
        public int count() { return _count; }
        public void reference() {
            ++_count;
        }
        /**
         * Returns the count after the decrement, so 0 means no thread is still using or waiting on
         * this key.
         */
        public int dereference() {
            return --_count;
        }
    }

    /**
     * Carries the host and port for a lookup-or-create step. Subclasses store their result in a
     * field that the caller reads after OnePerKey.run returns.
     */
    private static
    abstract class Getter {
        private
        String _host;
        private 
        int _port = 0;

        public Getter(String host,int port) {
            _host = host;
            _port = port;
        }
        public String getHost() { return _host; }
        public int getPort() { return _port; }
        public abstract void run()
        throws IOException;
    }

    private static
    class OnePerKey {
        private
        final HashMap _locks = new HashMap();
        
        /**
         * Two threads calling with the same key: the first creates a RefCount with count 1, and
         * the second finds it and raises it to 2. The second then blocks on that RefCount until
         * the first getter finishes. The first then drops the count to 1, so the entry stays. The
         * second runs its getter and drops the count to 0, which removes the entry. Without the
         * count, the entry could be removed while the second thread waits, and a third thread
         * would then get a fresh lock and run at the same time as the second.
         */
        public 
        void run(String key,Getter getter)
        throws IOException {
            RefCount rc;
            synchronized(_locks) {
                rc = (RefCount)_locks.get(key);
                if (rc == null) {
                    rc = new RefCount();
                    _locks.put(key,rc);
                }
                rc.reference();
            }
            try {
                // The getter runs outside the _locks monitor, so a slow getter for one key does
                // not block callers of other keys.
                synchronized(rc) {
                    getter.run();
                }
            }
            finally {
                // Because this is in finally, the count also drops when the getter throws;
                // otherwise the entry would never reach zero and stay in the map.
                synchronized(_locks) {
                    if (rc.dereference() == 0) {
                        _locks.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Looks up the Sckfwd cached under host:port and creates and registers one if none exists.
     */
    private static
    class SckfwdGetter
    extends Getter {
        private
        Sckfwd _server = null;

        public SckfwdGetter(String host,int port) {
            super(host,port);
        }

        public
        void run()
        throws IOException {
            String key = CtcProxyFactory.key(getHost(),getPort());
            // check the list of local servers.
            synchronized(_sckfwdServers) {
                // The lookup and the insert are separate locked blocks. Callers that share the
                // same OnePerKey key cannot interleave between them.
                _server = (Sckfwd)_sckfwdServers.get(key);
            }
            // create a new one if necessary.
            if (_server == null) {
                // If the constructor throws, nothing is registered and the exception reaches the
                // caller.
                _server = new Sckfwd(getHost(),getPort());
                // add to the list of local servers.
                synchronized(_sckfwdServers) {
                    if (debug()) println("adding proxy server: "+_server.name());
                    _sckfwdServers.put(key,_server);
                }
            }
        }

        public Sckfwd getServer() { return _server; }
    }

    /**
     * Like SckfwdGetter, but also pushes a client list to the server, whether the server is new or
     * cached.
     */
    private static
    class SckfwdClientGetter
    extends Getter {
        private
        Sckfwd _server = null;
        private
        Collection _clients;

        public SckfwdClientGetter(String host,int port,Collection clients) {
            super(host,port);
            _clients = clients;
        }

        public
        void run()
        throws IOException {
            String key = CtcProxyFactory.key(getHost(),getPort());
            // check the list of local servers.
            synchronized(_sckfwdServers) {
                _server = (Sckfwd)_sckfwdServers.get(key);
            }
            // create a new one if necessary.
            if (_server == null) {
                // _server's constuctor will connect and set the clients.
                _server = new Sckfwd(getHost(),getPort(),_clients);
                // add to the list of local servers.
                synchronized(_sckfwdServers) {
                    if (debug()) println("adding proxy server: "+_server.name());
                    _sckfwdServers.put(key,_server);
                }
            } else {
                try {
                    // A cached server that fails to take the new clients is expired, which purges
                    // its proxies, and the error is still passed on to the caller.
                    _server.setClients(_clients);
                } catch (IOException e) {
                    expire(_server);
                    throw e;
                }
            }
        }
        public Sckfwd getServer() { return _server; }

    }

    /**
     * Returns the cached CtcProxy for host:port unless it is missing or expired, in which case it
     * creates a new one.
     */
    private static
    class ProxyGetter
    extends Getter {
        private
        CtcProxy _proxy = null;

        public ProxyGetter(String host,int port) {
            super(host,port);
        }

        public
        void run()
        throws IOException {
            String key = CtcProxyFactory.key(getHost(),getPort());
            synchronized(_proxies) {
                _proxy = (CtcProxy)_proxies.get(key);
                // If it's expired, create a new one.
                if (_proxy != null && _proxy.expired()) {
                    _proxy = null;
                }
                if (debug()) println("getProxy("+key+"): "+_proxy);
            }
            // A new proxy is built outside the _proxies lock so that a slow connect does not block
            // other users of the map. The put replaces any expired entry under the same key.
            if (_proxy == null) {
                _proxy = new CtcProxy(getHost(),getPort());
                synchronized(_proxies) {
                    if (debug()) println("creating: "+_proxy);
                    _proxies.put(key,_proxy);
                }
            }
        }
        public CtcProxy getProxy() {
            return _proxy;
        }
    }

    /**
     * Same reuse-or-create rule as ProxyGetter, applied to listening endpoints in _serverProxies.
     */
    private static
    class ServerProxyGetter
    extends Getter {
        private
        CtcServerProxy _proxy = null;

        public ServerProxyGetter(String host,int port) {
            super(host,port);
        }

        public
        void run()
        throws IOException {
            String key = CtcProxyFactory.key(getHost(),getPort());
            synchronized(_serverProxies) {
                _proxy = (CtcServerProxy)_serverProxies.get(key);
                // If it's expired, create a new one.
                if (_proxy != null && _proxy.expired()) {
                    _proxy = null;
                }
                if (debug()) println("getServerProxy("+key+"): "+_proxy);
            }
            if (_proxy == null) {
                _proxy = new CtcServerProxy(getHost(),getPort());
                synchronized(_serverProxies) {
                    if (debug()) println("creating: "+_proxy);
                    // With port 0 the proxy is stored twice. For example, it is stored under
                    // "addr:0" and also under the host and port it reports, such as "addr:40000".
                    // A later bind to port 0 on that address finds the "addr:0" entry while it is
                    // unexpired, and an accept on the actual port finds the same proxy.
                    if (getPort() == 0) {
                        // register this here, so that a bind to any random port will be precisely one
                        // to its corresponding accept.
                        _serverProxies.put(key,_proxy);
                        // replace the key with one specific to this instance.
                        key = CtcProxyFactory.key(_proxy.getHost(),_proxy.getPort());
                    }
                    _serverProxies.put(key,_proxy);
                }
            }
        }
        public CtcServerProxy getProxy() {
            return _proxy;
        }
    }
    
    /**
     * Maps key(address, 1080) to its Sckfwd and is guarded by its own monitor.
     */
    private static HashMap _sckfwdServers = new HashMap();
    /**
     * Shared by getServer and setClients, so a lookup and a client update for the same address
     * never run together.
     */
    private static OnePerKey _serverGetters = new OnePerKey();

    private static final int SCKFWD_PORT = 1080;

    private static HashMap _proxies = new HashMap();
    private static HashMap _serverProxies = new HashMap();
    /**
     * Shared by connect and bind and keyed by address alone, so every connect or bind to one
     * address is serialized, whatever the port.
     */
    private static OnePerKey _proxyGetters = new OnePerKey();

    /**
     * All members are static; the class is never instantiated.
     */
    private CtcProxyFactory() {}

    static
    Sckfwd getServer(String host)
    throws IOException {
        // Resolving to the IP text makes a host name and its address share one cache key.
        host = InetAddress.getByName(host).getHostAddress();
        SckfwdGetter getter = new SckfwdGetter(host,SCKFWD_PORT);
        _serverGetters.run(host,getter);
        return getter.getServer();
    }

    /**
     * Marks the proxy expired and removes it under the key it reports. The removal only works if
     * getKey matches the key it was stored under.
     */
    static
    void expire(CtcProxy proxy) {
        synchronized(_proxies) {
            proxy.expire();
            _proxies.remove(proxy.getKey());
            if (debug()) println("expire-proxy-deleting: "+proxy);
        }
    }

    static
    void expire(CtcServerProxy proxy) {
        synchronized(_serverProxies) {
            proxy.expire();
            _serverProxies.remove(proxy.getKey());
            if (debug()) println("expire-server-deleting: "+proxy);
        }
    }

    /**
     * Proxies routed through this server are purged on every call. The server itself stays cached
     * until countFailure() returns more than 15. The two locks are taken one after the other,
     * never nested.
     */
    static
    void expire(Sckfwd server) {
        // purge the proxies from this server.
        synchronized(_proxies) {
            for (Iterator j = _proxies.values().iterator();j.hasNext();) {
                CtcProxy proxy = (CtcProxy)j.next();
                if (proxy.getProxy() == server) {
                    proxy.expire();
                    j.remove();
                    if (debug()) println("expire-sckfwd-deleting: "+proxy);
                }
            }
            if (debug()) println("expiring proxy server: "+server.name());
        }
        // remove the server from the local cache.
        synchronized(_sckfwdServers) {
            if (server.countFailure() > 15) {
                _sckfwdServers.remove(key(server.getHost(),server.getPort()));
                if (debug()) println("removing proxy server: "+server.name());
            }
        }
    }

    /**
     * Validates one server on its own thread and expires it when validation throws IOException.
     */
    private static class Validator
    implements Runnable {
        private Sckfwd _server;
        Validator(Sckfwd server) {
            _server = server;
        }
        public void run() {
            try {
                _server.validate();
            } catch (IOException e) {
                expire(_server);
            }
        }
    }

    /**
     * Returns the ip address of the first known sckfwd server which will
     * proxy for the given host, or null if there is none.
     */
    static
    String proxyFor(String host) {
        // A snapshot is taken so that validation and the checks below run without holding the map
        // lock. Because it is a HashSet, "first" means the set's iteration order, not insertion
        // order.
        HashSet servers;
        synchronized(_sckfwdServers) {
            servers = new HashSet(_sckfwdServers.values());
        }
        Iterator i;

        // if we have multiple options of who can talk to ctc, pick the first one.
        i = servers.iterator();
        // This first pass only checks each server's current state and starts no validation
        // threads.
        while (i.hasNext()) {
            Sckfwd server = (Sckfwd)i.next();
            if (server.willProxyFor(host)) {
                return server.getHost();
            }
        }

        // None of the known servers will proxy for this host. validate()
        // all servers, each in its own thread.
        ArrayList threads = new ArrayList();
        Thread t;
        i = servers.iterator();
        while (i.hasNext()) {
            // Every thread is started before any is joined, so the wait is roughly the slowest
            // validation rather than the sum of all of them.
            t = new Thread(new Validator((Sckfwd)i.next()));
            threads.add(t);
            t.start();
        }

        // join them all.
        i = threads.iterator();
        while (i.hasNext()) {
            t = (Thread)i.next();
            try {
                t.join();
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop still joins the remaining threads and the
                // interrupt status is not restored.
                if (debug()) println("interrupted waiting for validators");
            }
        }

        // Go through the validated servers again and see if this host is there. If so, return that server.
        i = servers.iterator();
        // Servers whose validation failed have already been expired, but they are still checked
        // here from the snapshot.
        while (i.hasNext()) {
            Sckfwd server = (Sckfwd)i.next();
            if (server.willProxyFor(host)) {
                return server.getHost();
            }
        }

        return null;
    }

    static
    boolean willProxyFor(Sckfwd server,String host) {
        try {
            server.validate();
            return server.willProxyFor(host);
        } catch (IOException e) {}

        expire(server);

        return false;
    }

    static
    void addProxy(CtcProxy proxy) {
        synchronized(_proxies) {
            _proxies.put(proxy.getKey(), proxy);
            if (debug()) println("creating: "+proxy);
        }
    }

    public static
    CtcProxy connect(String host,int port)
    throws IOException {
        if (debug()) println("connect("+host+", "+port+"): enter");
        try {

            String address = InetAddress.getByName(host).getHostAddress();
            ProxyGetter getter = new ProxyGetter(address,port);
            _proxyGetters.run(address,getter);
            return getter.getProxy();

        } finally { 
            if (debug()) println("connect("+host+", "+port+"): exit");
        }

    }

    public static
    CtcServerProxy bind(String host,int port)
    throws IOException {
        if (debug()) println("bind("+host+", "+port+"): enter");
        try {

            String address = InetAddress.getByName(host).getHostAddress();
            ServerProxyGetter getter = new ServerProxyGetter(address,port);
            _proxyGetters.run(address,getter);
            return getter.getProxy();

        } finally { 
            if (debug()) println("bind("+host+", "+port+"): exit");
        }
    }

    public static
    CtcProxy accept(String ctchost,int ctcport,String clienthost)
    throws IOException {
        if (debug()) println("accept("+ctchost+", "+ctcport+", "+clienthost+"): enter");
        try {

            return bind(ctchost,ctcport).accept(clienthost);

        } finally {
            if (debug()) println("accept("+ctchost+", "+ctcport+", "+clienthost+"): exit");
        }
    }

    /**
     * Returns the clients of the sckfwd server on the given host.
     */
    public static
    Collection getClients(String sckfwdhost)
    throws IOException {
        if (debug()) println("getClients("+sckfwdhost+"): enter");
        try {

            Sckfwd server = getServer(sckfwdhost);
            if (debug()) println("getClients("+sckfwdhost+"): server="+server);
            try {
                return server.getClients();
            } catch (IOException e) {
                expire(server);
                throw e;
            }

        } finally {
            if (debug()) println("getClients("+sckfwdhost+"): exit");
        }
    }

    public static
    void setClients(String sckfwdhost,Collection clients)
    throws IOException {
        if (debug()) println("setClients("+sckfwdhost+"): enter");
        try {

            String address = InetAddress.getByName(sckfwdhost).getHostAddress();
            SckfwdClientGetter getter = new SckfwdClientGetter(address,SCKFWD_PORT,clients);
            _serverGetters.run(address,getter);

        } finally {
            if (debug()) println("setClients("+sckfwdhost+"): exit");
        }
    }

    /**
     * return the hash key of an ip/port.
     */
    static
    String key(String host,int port) {
        return host+":"+port;
    }

}
