// Example of the ORB's part for the SCKFWD plug-in, played by the ORB stand-in: loads
// sellatix.util.orb.SCKFWD.Init as a service loader, makes the IIOP listener it registered, takes
// the sckfwd engine's bid for an IOR naming that listener and passes one message through it.
// Start: java standin.OrbExample <listener host> [<gateway whose forwarder serves that host>]
package standin;

import com.inprise.vbroker.GIOP.GiopConnection;
import com.inprise.vbroker.GIOP.GiopProtocolAdapter;
import com.inprise.vbroker.IOP.IORValue;
import com.inprise.vbroker.IOP.ProfileValue;
import com.inprise.vbroker.ProtocolEngine.ClientEngineBidPortfolio;
import com.inprise.vbroker.ProtocolEngine.EngineManager;
import com.inprise.vbroker.ProtocolEngine.Listener;
import com.inprise.vbroker.ProtocolEngine.ManagedClientEngineBid;
import com.inprise.vbroker.ProtocolEngine.NameValuePair;
import com.inprise.vbroker.ProtocolEngine.ServerConnectionManager;
import com.inprise.vbroker.ProtocolEngine.ServerEngine;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.orb.ObjectRef;
import com.inprise.vbroker.properties.PropertyManager;

import org.omg.CORBA.Policy;

import sellatix.util.proxy.CtcProxyFactory;

public class OrbExample {
    public static void main(String[] args) throws Exception {
        ORB orb = new ORB(new PropertyManager(System.getProperties()));
        orb.debug = true;
        orb.loadService("sellatix.util.orb.SCKFWD.Init");
        if (args.length > 1) {
            System.out.println("clients of " + args[1] + ": " + CtcProxyFactory.getClients(args[1]));
        }
        EngineManager engines = orb.protocolManager();
        ServerEngine server = new ServerEngine(args[0]);
        Listener listener = engines.createListener("IIOP", new ServerConnectionManager(server),
                                                   "vbroker.se.iiop.listener.");
        ObjectRef ref = new ObjectRef(new IORValue(new ProfileValue[] {server.getProfile()}),
                                      new Policy[0]);
        ClientEngineBidPortfolio portfolio = new ClientEngineBidPortfolio();
        engines.getCE("sckfwd").getBid(ref, ref.ior(), new NameValuePair[3], portfolio);
        ManagedClientEngineBid bid = (ManagedClientEngineBid)portfolio.bids().get(0);
        System.out.println("bid for " + server.getProfile() + ": " + bid.bid());

        GiopConnection client = (GiopConnection)bid.connect(args[0], 0);
        byte[] msg = "hello through the SCKFWD plug-in".getBytes();
        client.getConnection().write(true, true, msg, 0, msg.length, 0);
        GiopProtocolAdapter adapter = (GiopProtocolAdapter)listener.accept(0);
        byte[] got = new byte[msg.length];
        adapter.getConnection().read(true, true, got, 0, got.length, 0);
        System.out.println("listener read \"" + new String(got) + "\" sent on " + client.getConnection());
        client.getConnection().close();
        adapter.getConnection().close();
        listener.destroy();
    }
}
