/*
 * Installs the socket-forwarding IIOP transport into the ORB when the ORB loads this service. init
 * registers the IIOP profile factory, adds a listener factory that creates a Listener for each
 * server endpoint, and registers a Bidder as the client engine named sckfwd. init_complete and
 * shutdown do nothing.
 */
package sellatix.util.orb.SCKFWD;

import com.inprise.vbroker.IIOP.ProfileImpl;
import com.inprise.vbroker.IOP.EntityRegistry;
import com.inprise.vbroker.IOP.ProfileValue;
import com.inprise.vbroker.IOP.ProfileValueFactory;
import com.inprise.vbroker.IOP.TaggedProfile;
import com.inprise.vbroker.ProtocolEngine.EngineManager;
import com.inprise.vbroker.ProtocolEngine.ListenerFactory;
import com.inprise.vbroker.ProtocolEngine.ServerConnectionManager;
import com.inprise.vbroker.interceptor.ServiceLoader;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.IOP.TAG_INTERNET_IOP;

/**
 * Initialization services for IIOP of the ORB.
 *
 */

public class Init implements ServiceLoader
{
    
    public Init() {}

    public void init(ORB orb) {
        // The cast requires the ORB passed in to be the vbroker implementation; any other ORB
        // fails with ClassCastException.
        final com.inprise.vbroker.orb.ORB _orb = (com.inprise.vbroker.orb.ORB)orb;
        final EntityRegistry      registry = _orb.getEntityRegistry();

        if (_orb.debug) {
            _orb.println("SCKFWD package is initializing");
        } 
        
        try {
            // INTERNAL from this registration is swallowed and logged as the factory already being
            // registered, so init still completes when another package installed it first.
            registry.registerProfileFactory(TAG_INTERNET_IOP.value,
                                            new ProfileValueFactory() {
                    public ProfileValue create(TaggedProfile p) {
                        return new ProfileImpl(_orb, registry, p);
                    }
                });
            if (_orb.debug) {
                _orb.println("SCKFWD registering the IIOP ProfileValueFactory");
            }
        } catch (INTERNAL ignore) {
            // just ignore it
            if (_orb.debug) {
                _orb.println("SCKFWD IIOP ProfileValueFactory already registered");
            }
        }
        
        EngineManager engine = _orb.protocolManager();
        
        engine.addListener("IIOP", new ListenerFactory() {
                    public com.inprise.vbroker.ProtocolEngine.Listener create (ServerConnectionManager scm, String propPrefix, 
					    String transport) {
                        return new Listener(_orb, scm, propPrefix);
                    }
                });
	
        if (_orb.debug) {
            _orb.println("SCKFWD has added a listener");
        }
	


        // The Bidder reads its connection-manager and socket properties in its constructor, so
        // those must be set before init runs.
        engine.addCE("sckfwd", new Bidder(_orb, engine));
        if (_orb.debug) {
            _orb.println("SCKFWD has added a bidder");
        }        
	
        if (_orb.debug) {
            _orb.println("SCKFWD package has been initialized");
        }
    }
    
    public void init_complete(ORB orb) {
    }
    
    public void shutdown(ORB orb) {
    }
}
