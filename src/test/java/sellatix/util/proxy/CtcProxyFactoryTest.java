package sellatix.util.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.Test;

import standin.SckfwdForwarder;

/**
 * CtcProxyFactory against the forwarder stand-in on loopback. Each test has its own gateway address, because
 * the factory caches forwarders and proxies per address.
 */
public class CtcProxyFactoryTest {

    /**
     * readFully blocks until all text.length() bytes arrive, so a match shows the whole text
     * crossed from one socket to the other.
     */
    private static String pass(Socket from, Socket to, String text) throws IOException {
        from.getOutputStream().write(text.getBytes());
        byte[] b = new byte[text.length()];
        new DataInputStream(to.getInputStream()).readFully(b);
        return new String(b);
    }

    /**
     * gateway is the forwarder's address and ne the one client it reports; the listener on ne
     * stands for the host behind the gateway.
     */
    private void connectAndBind(String gateway, String ne, int version) throws Exception {
        SckfwdForwarder fwd = new SckfwdForwarder(gateway, version, new String[] {ne});
        ServerSocket target = new ServerSocket(0, 5, InetAddress.getByName(ne));
        try {
            assertEquals(Collections.singletonList(ne), CtcProxyFactory.getClients(gateway));
            // A connect to the gateway's own address is not proxied.
            assertFalse(CtcProxyFactory.connect(gateway, target.getLocalPort()).isProxying());

            // ne is one of the gateway's listed clients, so this connect goes through the
            // forwarder.
            CtcProxy p = CtcProxyFactory.connect(ne, target.getLocalPort());
            assertTrue(p.isProxying());
            assertEquals("out", pass(p.getSocket(), target.accept(), "out"));

            CtcServerProxy sp = CtcProxyFactory.bind("127.0.0.1", 0);
            // The returned endpoint is on the gateway, so the peer dials the gateway and the
            // forwarder relays to sp.
            CtcProxy b = CtcProxyFactory.accept("127.0.0.1", sp.getPort(), ne);
            assertEquals(gateway, b.getHost());
            // Binding the local side to ne makes the connection come from the client address the
            // forwarder knows.
            Socket peer = new Socket(b.getHost(), b.getPort(), InetAddress.getByName(ne), 0);
            assertEquals("in", pass(peer, sp.accept(), "in"));
            sp.close();
        } finally {
            target.close();
            fwd.close();
        }
    }

    @Test
    public void connectAndBindThroughVersion3() throws Exception {
        connectAndBind("127.0.0.11", "127.0.0.12", 3);
    }

    @Test
    public void connectAndBindThroughVersion5() throws Exception {
        connectAndBind("127.0.0.21", "127.0.0.22", 5);
    }

    @Test
    public void refusedConnectGivesTheReason() throws Exception {
        SckfwdForwarder fwd = new SckfwdForwarder("127.0.0.31", 3, new String[] {"127.0.0.32"});
        try {
            CtcProxyFactory.getClients("127.0.0.31");
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.32"));
            closed.close();
            CtcProxyFactory.connect("127.0.0.32", closed.getLocalPort());
            fail("connect went through");
        } catch (IOException e) {
            assertEquals("Host refused connection by SCKFWD server", e.getMessage());
        } finally {
            fwd.close();
        }
    }

    @Test
    public void unexpectedReplyVersion() throws Exception {
        SckfwdForwarder fwd = new SckfwdForwarder("127.0.0.41", 4, new String[0]);
        try {
            CtcProxyFactory.getClients("127.0.0.41");
            fail("version 4 accepted");
        } catch (IOException e) {
            assertEquals("reply version 4 is not compatible with the send version 3", e.getMessage());
        } finally {
            fwd.close();
        }
    }

    /**
     * A forwarder that sends each reply in two parts, the second in the middle of a two-byte field.
     */
    @Test
    public void replySplitAcrossWrites() throws Exception {
        // A raw server on the forwarder's port replaces SckfwdForwarder so the timing of each
        // write can be controlled.
        final ServerSocket fwd = new ServerSocket(SckfwdForwarder.PORT, 1, InetAddress.getByName("127.0.0.45"));
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket s = fwd.accept();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    // Consumes the 3-byte greeting and answers with a fixed 2-byte reply.
                    in.readFully(new byte[3]);
                    out.write(new byte[] {3, 0});
                    byte[] request = new byte[10];
                    // Each request is read as 10 bytes; its second byte selects which fixed reply
                    // goes back.
                    while (true) {
                        in.readFully(request);
                        byte[] reply = (request[1] == 4) ? new byte[] {3, 0, 0, 1, 127, 0, 0, 1, 0, 0}
                            : new byte[] {3, 0, 0, 1, 127, 0, 0, 45, 0, 1, 127, 0, 0, 46};
                        // Only the first 9 bytes go out, then after a 200 ms pause the rest, so a
                        // single read by the factory cannot get the whole reply.
                        out.write(reply, 0, 9);
                        Thread.sleep(200);
                        out.write(reply, 9, reply.length - 9);
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        // The thread loops until its socket fails, so it is a daemon to keep it from holding the
        // JVM open.
        t.setDaemon(true);
        t.start();
        try {
            // The single client in the answer can only be parsed if the factory waits for the
            // second part of the reply.
            assertEquals(Collections.singletonList("127.0.0.46"), CtcProxyFactory.getClients("127.0.0.45"));
        } finally {
            fwd.close();
        }
    }
}
