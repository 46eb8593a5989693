// Stand-in for the sckfwd forwarder of a gateway NE: the server that sellatix.util.proxy.Sckfwd and
// SckfwdIo speak to on port 1080. Written from the client's reads and writes; it relays for real.
// Loopback addresses only. Start: java standin.SckfwdForwarder [-v 5] <address> <client>...
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Serves a forwarding protocol on port 1080 of one address: the constructor starts an accept
 * thread, which runs a Session thread for each connection. A Session answers the client's list of
 * methods with method 0 if it was offered, or else with 255 and stops. It then reads requests,
 * each of which must carry an IPv4 address, until the connection fails or turns into a relay.
 * CONNECT reaches only addresses in the client list. In version 5 the session's own socket is then
 * relayed to the target; in version 3 a new port is opened on the session's local address, and an
 * Acceptor relays each connection to that port on to the target, the first one reusing the target
 * socket already made. BIND opens such a port too; WHOAMI echoes the client's address, and CLIENTS
 * lists the forwarder's address and each client address. The ports a Session opened are closed
 * when it ends, and the two Pump threads of a relay share a counter, so the second one to finish
 * closes both sockets.
 */
public class SckfwdForwarder implements Runnable {
    public static final int PORT = 1080;
    private static final String[] COMMANDS = {"?", "CONNECT", "BIND", "UDP", "WHOAMI", "CLIENTS"};

    private ServerSocket _server;
    private int _version;
    private InetAddress[] _clients;

    /**
     * Listens on address:1080 and answers with the given version (3, or 5 for dedicated
     * connections). Only targets in clients are forwarded to.
     */
    public SckfwdForwarder(String address, int version, String[] clients) throws IOException {
        _server = new ServerSocket(PORT, 50, InetAddress.getByName(address));
        _version = version;
        _clients = new InetAddress[clients.length];
        for (int i = 0; i < clients.length; i++) {
            _clients[i] = InetAddress.getByName(clients[i]);
        }
        start(this);
    }

    public void close() throws IOException {
        _server.close();
    }

    public void run() {
        try {
            while (true) {
                start(new Session(_server.accept()));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private boolean isClient(InetAddress address) {
        for (int i = 0; i < _clients.length; i++) {
            if (_clients[i].equals(address)) {
                return true;
            }
        }
        return false;
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, r.getClass().getName());
        t.setDaemon(true);
        t.start();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already gone
        }
    }

    /**
     * Relays both ways between two sockets; each direction half-closes at end of stream and the
     * last one closes both.
     */
    static void relay(Socket a, Socket b) {
        int[] open = {2};
        start(new Pump(a, b, open));
        start(new Pump(b, a, open));
    }

    private static class Pump implements Runnable {
        private Socket _from;
        private Socket _to;
        private int[] _open;

        Pump(Socket from, Socket to, int[] open) {
            _from = from;
            _to = to;
            _open = open;
        }

        public void run() {
            byte[] buf = new byte[8192];
            try {
                InputStream in = _from.getInputStream();
                OutputStream out = _to.getOutputStream();
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                _to.shutdownOutput();
            } catch (IOException e) {
                close(_from);
                close(_to);
            }
            synchronized (_open) {
                if (--_open[0] == 0) {
                    close(_from);
                    close(_to);
                }
            }
        }
    }

    /**
     * Accepts on a port opened for a version 3 CONNECT or BIND and relays each connection to the
     * target. The first may use a target connection made already (a CONNECT's own).
     */
    private static class Acceptor implements Runnable {
        private ServerSocket _port;
        private Socket _first;
        private InetSocketAddress _target;

        Acceptor(ServerSocket port, Socket first, InetSocketAddress target) {
            _port = port;
            _first = first;
            _target = target;
        }

        public void run() {
            try {
                while (true) {
                    Socket s = _port.accept();
                    Socket t = _first;
                    _first = null;
                    try {
                        if (t == null) {
                            t = new Socket(_target.getAddress(), _target.getPort());
                        }
                        relay(s, t);
                    } catch (IOException e) {
                        close(s);
                    }
                }
            } catch (IOException e) {
                // port closed with its control connection
            }
            if (_first != null) {
                close(_first);
            }
        }
    }

    /**
     * One client connection: method negotiation, then requests until it ends or becomes a relay.
     */
    private class Session implements Runnable {
        private Socket _socket;
        private DataInputStream _in;
        private ArrayList _ports = new ArrayList();

        Session(Socket socket) {
            _socket = socket;
        }

        public void run() {
            boolean relaying = false;
            try {
                _in = new DataInputStream(_socket.getInputStream());
                _in.readUnsignedByte();
                byte[] methods = new byte[_in.readUnsignedByte()];
                _in.readFully(methods);
                int method = 255;
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i] == 0) {
                        method = 0;
                    }
                }
                send(new byte[] {(byte)_version, (byte)method});
                while (method == 0 && !relaying) {
                    relaying = request();
                }
            } catch (IOException e) {
                // client gone
            } finally {
                for (int i = 0; i < _ports.size(); i++) {
                    try {
                        ((ServerSocket)_ports.get(i)).close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
                if (!relaying) {
                    close(_socket);
                }
            }
        }

        /**
         * Reads and answers one request; true when the connection has become a relay.
         */
        private boolean request() throws IOException {
            _in.readUnsignedByte();
            int command = _in.readUnsignedByte();
            _in.readUnsignedByte();
            if (_in.readUnsignedByte() != 1) {
                reply(8, null, 0);
                throw new IOException("address type not supported");
            }
            byte[] a = new byte[4];
            _in.readFully(a);
            InetAddress address = InetAddress.getByAddress(a);
            int port = _in.readUnsignedShort();
            System.out.println("sckfwd " + _server.getInetAddress().getHostAddress() + ": "
                               + (command < COMMANDS.length ? COMMANDS[command] : "" + command) + " "
                               + address.getHostAddress() + ":" + port + " from "
                               + _socket.getInetAddress().getHostAddress() + ":" + _socket.getPort());
            switch (command) {
            case 1:
                return connect(address, port);
            case 2:
                return bind(port);
            case 4:
                reply(0, _socket.getInetAddress(), _socket.getPort());
                return false;
            case 5:
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(_version);
                b.write(0);
                b.write(0);
                b.write(1);
                b.write(_socket.getLocalAddress().getAddress());
                b.write(_clients.length >> 8);
                b.write(_clients.length);
                for (int i = 0; i < _clients.length; i++) {
                    b.write(_clients[i].getAddress());
                }
                send(b.toByteArray());
                return false;
            default:
                reply(7, null, 0);
                return false;
            }
        }

        private boolean connect(InetAddress address, int port) throws IOException {
            if (!isClient(address)) {
                reply(2, null, 0);
                return false;
            }
            Socket target = new Socket();
            try {
                target.connect(new InetSocketAddress(address, port), 5000);
            } catch (ConnectException e) {
                reply(5, null, 0);
                return false;
            } catch (IOException e) {
                reply(4, null, 0);
                return false;
            }
            if (_version == 5) {
                reply(0, target.getLocalAddress(), target.getLocalPort());
                relay(_socket, target);
                return true;
            }
            ServerSocket relayPort = open();
            reply(0, relayPort.getInetAddress(), relayPort.getLocalPort());
            start(new Acceptor(relayPort, target, new InetSocketAddress(address, port)));
            return false;
        }

        /**
         * The NE side connects to the bound port; its connection goes to the asking host's port.
         */
        private boolean bind(int port) throws IOException {
            ServerSocket bound = open();
            reply(0, bound.getInetAddress(), bound.getLocalPort());
            if (_version == 5) {
                Socket peer = bound.accept();
                bound.close();
                reply(0, peer.getInetAddress(), peer.getPort());
                relay(_socket, peer);
                return true;
            }
            start(new Acceptor(bound, null, new InetSocketAddress(_socket.getInetAddress(), port)));
            return false;
        }

        private ServerSocket open() throws IOException {
            ServerSocket s = new ServerSocket(0, 50, _socket.getLocalAddress());
            _ports.add(s);
            return s;
        }

        /**
         * VER REP RSV ATYP(1) ADDR(4) PORT(2), written at once.
         */
        private void reply(int rep, InetAddress address, int port) throws IOException {
            byte[] a = (address == null) ? new byte[4] : address.getAddress();
            send(new byte[] {(byte)_version, (byte)rep, 0, 1, a[0], a[1], a[2], a[3],
                             (byte)(port >> 8), (byte)port});
        }

        private void send(byte[] b) throws IOException {
            OutputStream out = _socket.getOutputStream();
            out.write(b);
            out.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        int version = 3;
        int first = 0;
        if (args.length > 1 && args[0].equals("-v")) {
            version = Integer.parseInt(args[1]);
            first = 2;
        }
        if (args.length - first < 1) {
            System.err.println("usage: standin.SckfwdForwarder [-v 5] <address> <client>...");
            System.exit(1);
        }
        String[] clients = new String[args.length - first - 1];
        System.arraycopy(args, first + 1, clients, 0, clients.length);
        new SckfwdForwarder(args[first], version, clients);
        System.out.println("sckfwd forwarder version " + version + " on " + args[first] + ":" + PORT
                           + " for " + java.util.Arrays.asList(clients));
        // the accepting thread is a daemon, so keep the main thread waiting
        synchronized (SckfwdForwarder.class) {
            try {
                SckfwdForwarder.class.wait();
            } catch (InterruptedException e) {
                // exit
            }
        }
    }
}
