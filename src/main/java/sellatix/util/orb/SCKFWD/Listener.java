/*
 * Accepts incoming IIOP connections through a proxy server socket from CtcProxyFactory. The
 * constructor binds the server, records the port it actually got and publishes a GIOP 1.2 profile
 * with that host and port and no components to the server engine. accept then blocks for each
 * client, wraps its socket in a Connection and returns a GIOP protocol adapter for the engine.
 */
package sellatix.util.orb.SCKFWD;

import sellatix.util.proxy.CtcProxyFactory;
import sellatix.util.proxy.CtcServerProxy;

import com.inprise.vbroker.GIOP.GiopProtocolAdapter;
import com.inprise.vbroker.GIOP.Version;
import com.inprise.vbroker.IIOP.ProfileImpl;
import com.inprise.vbroker.IOP.ComponentValue;
import com.inprise.vbroker.ProtocolEngine.ProtocolAdapter;
import com.inprise.vbroker.ProtocolEngine.ServerConnectionManager;
import com.inprise.vbroker.ProtocolEngine.SocketListener;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.properties.PropertyManager;

import java.io.IOException;
import java.net.ServerSocket;

import org.omg.CORBA.COMM_FAILURE;

/**
 * Socket listener.
 */
public class Listener implements SocketListener {
    protected  CtcServerProxy 				_server;
    protected  ORB                            _orb;
    protected  ServerConnectionManager        _scm;
    protected  int			      _port;
    protected  int 			      _proxyPort; 

    Listener(ORB orb, ServerConnectionManager scm, String propPrefix) {
        _orb = orb;
        _scm = scm;
        _port = 0;
        _proxyPort = 0;
        
        PropertyManager props = orb.getPropertyManager();
        props.registerOwner(this, propPrefix+"port", (short)1);
	        props.registerOwner(this, propPrefix+"proxyPort", (short)1);

	ProfileImpl profile = new ProfileImpl(orb);          
        profile.version = new Version((byte)1, (byte)2);
        profile.components = new ComponentValue[0];
        
        try {
            String hostname = scm.getEngine().getHostName();

            // A null or empty engine host name falls back to the ORB's local host, which is also
            // the host placed in the profile.
            if (hostname == null || hostname.equals("")) {
                hostname = _orb.getLocalHost();
            }
	    // _port is still 0 here, so the proxy picks the port. The next line replaces _port with
	    // the server socket's local port, and that is the port the profile advertises.
	    _server = CtcProxyFactory.bind(hostname,_port);
	    
            _port = _server.getSocket().getLocalPort();
            profile.host = hostname;
            profile.port = _port;
            scm.getEngine().profile(profile);
		      if (orb.logLevel >= 7) {
          			orb.logger().debug(propPrefix+" has been started at "+
                     _server.getHost()+":"+_server.getPort()+" for "+
                     hostname+":"+_port);
      		}
        } catch (IOException ioEx) {
	    throw new COMM_FAILURE(ioEx.toString());
        }
    }
    
    /**
     * The timeout is not used; the call blocks in accept and an IOException becomes COMM_FAILURE.
     */
    public ProtocolAdapter accept(long timeout) {
        try {
            return createPA(new Connection(_orb,_server.accept()));
        } catch (IOException ioEx) {
            throw new COMM_FAILURE(ioEx.toString());
        }
    }

    public void destroy() {
        try {
            _server.close();
        } catch (Exception ioEx) {
   		throw new COMM_FAILURE(ioEx.toString());
        }
    }

    public int getPort() {
        return _port;
    }

    /**
     * Only the field changes; the server socket was bound in the constructor and the published
     * profile keeps its port.
     */
    public void setPort(int port) {
        _port = port;
    }

    public int getProxyPort() {
        return _proxyPort;
    }

    public void setProxyPort(int port) {
        _proxyPort = port;
    }
    
    public ServerSocket getSocket() {
    	return _server.getSocket();
    }
    
    ProtocolAdapter createPA(Connection connection) {
        return new GiopProtocolAdapter(_orb, connection,
                                       _scm.getEngine());
    }
    
    public String toString() {
    	return "SCKFWD Listener[socket=" + _server.getSocket() + "]";
    }
    
    public String transport() {
        return "iiop";
    }    
}
