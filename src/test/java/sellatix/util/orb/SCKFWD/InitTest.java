package sellatix.util.orb.SCKFWD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.inprise.vbroker.GIOP.GiopConnection;
import com.inprise.vbroker.GIOP.GiopProtocolAdapter;
import com.inprise.vbroker.IOP.IORValue;
import com.inprise.vbroker.IOP.ProfileValue;
import com.inprise.vbroker.ProtocolEngine.ClientEngineBidPortfolio;
import com.inprise.vbroker.ProtocolEngine.ManagedClientEngineBid;
import com.inprise.vbroker.ProtocolEngine.NameValuePair;
import com.inprise.vbroker.ProtocolEngine.ServerConnectionManager;
import com.inprise.vbroker.ProtocolEngine.ServerEngine;
import com.inprise.vbroker.ProtocolEngine.SocketConnection;
import com.inprise.vbroker.QoSExt.ProxyPolicy;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.orb.ObjectRef;
import com.inprise.vbroker.properties.PropertyManager;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TIMEOUT;

import sellatix.util.proxy.CtcProxyFactory;
import standin.SckfwdForwarder;

/**
 * The ORB plug-in: the ORB stand-in loads Init, makes its IIOP listener and takes the sckfwd engine's bid.
 */
public class InitTest {
    /**
     * Each call of bid sets this, and destroy releases only this one after each test, so a test
     * must call bid once.
     */
    private com.inprise.vbroker.ProtocolEngine.Listener _listener;

    private ClientEngineBidPortfolio bid(String host, Policy[] policies) throws Exception {
        Properties p = new Properties();
        p.setProperty("vbroker.orb.tcpTimeout", "300");
        ORB orb = new ORB(new PropertyManager(p));
        // The stub ORB instantiates the class and calls its init, which must register the IIOP
        // listener factory and the "sckfwd" engine; without them the lookups below return null and
        // fail.
        orb.loadService("sellatix.util.orb.SCKFWD.Init");
        ServerEngine server = new ServerEngine(host);
        _listener = orb.protocolManager().createListener("IIOP", new ServerConnectionManager(server), "test.");
        // The profile comes from the server engine, so this must follow createListener, the only
        // earlier step that can have published one.
        ObjectRef ref = new ObjectRef(new IORValue(new ProfileValue[] {server.getProfile()}), policies);
        ClientEngineBidPortfolio portfolio = new ClientEngineBidPortfolio();
        orb.protocolManager().getCE("sckfwd").getBid(ref, ref.ior(), new NameValuePair[3], portfolio);
        return portfolio;
    }

    private SocketConnection connect(ClientEngineBidPortfolio portfolio) {
        // Throws IndexOutOfBoundsException when the engine placed no bid.
        ManagedClientEngineBid bid = (ManagedClientEngineBid)portfolio.bids().get(0);
        return ((GiopConnection)bid.connect(null, 0)).getConnection();
    }

    private SocketConnection accept() {
        return ((GiopProtocolAdapter)_listener.accept(0)).getConnection();
    }

    @After
    public void destroy() {
        _listener.destroy();
    }

    @Test
    public void messageThroughTheForwarder() throws Exception {
        SckfwdForwarder fwd = new SckfwdForwarder("127.0.0.51", 3, new String[] {"127.0.0.52"});
        try {
            CtcProxyFactory.getClients("127.0.0.51");
            Connection client = (Connection)connect(bid("127.0.0.52", new Policy[0]));
            assertEquals("127.0.0.51", client.getHostName());
            client.write(true, true, "ping".getBytes(), 0, 4, 0);
            byte[] b = new byte[4];
            accept().read(true, true, b, 0, 4, 0);
            assertEquals("ping", new String(b));
        } finally {
            fwd.close();
        }
    }

    @Test
    public void readTimesOutThenFailsWhenPeerCloses() throws Exception {
        SocketConnection client = connect(bid("127.0.0.53", new Policy[0]));
        SocketConnection server = accept();
        byte[] b = new byte[4];
        try {
            // Nothing has been written, so this read can only end by timing out.
            client.read(true, true, b, 0, 4, 0);
            fail("no TIMEOUT");
        } catch (TIMEOUT e) {
        }
        // Closing the server side makes the next read fail with COMM_FAILURE rather than time out
        // again.
        server.close();
        try {
            client.read(true, true, b, 0, 4, 0);
            fail("no COMM_FAILURE");
        } catch (COMM_FAILURE e) {
        }
    }

    @Test
    public void noBidForProxyPolicyMode1() throws Exception {
        // With ProxyPolicy mode 1 on the reference the engine places no bid at all.
        assertEquals(0, bid("127.0.0.54", new Policy[] {new ProxyPolicy(1)}).bids().size());
    }
}
