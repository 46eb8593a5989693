/*
 * Offers IIOP endpoints from an object reference to the ORB's protocol engine and builds their
 * connections. getBid first checks three firewall policies on the target, each unless the matching
 * entry of inMask waives it, and returns without bidding when one of them is set to 1. Otherwise
 * it adds one Bid per IIOP profile to the portfolio. Each Bid later opens its socket through
 * Connection, using the no-delay flag and TCP timeout that the Bidder constructor read from ORB
 * properties, and hands it to a GIOP connection under the shared client connection manager.
 */
package sellatix.util.orb.SCKFWD;

import com.inprise.vbroker.GIOP.GiopConnection;
import com.inprise.vbroker.IIOP.ProfileBodyValue;
import com.inprise.vbroker.IOP.IORValue;
import com.inprise.vbroker.ProtocolEngine.ClientConnectionManager;
import com.inprise.vbroker.ProtocolEngine.ClientEngine;
import com.inprise.vbroker.ProtocolEngine.ClientEngineBidPortfolio;
import com.inprise.vbroker.ProtocolEngine.EngineManager;
import com.inprise.vbroker.ProtocolEngine.ManagedClientEngineBid;
import com.inprise.vbroker.ProtocolEngine.NameValuePair;
import com.inprise.vbroker.ProtocolEngine.ProtocolConnection;
import com.inprise.vbroker.ProtocolEngine.ProtocolConnector;
import com.inprise.vbroker.QoSExt.ProxyPolicy;
import com.inprise.vbroker.QoSExt.SecurityPolicy;
import com.inprise.vbroker.QoSExt.TunnelPolicy;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.properties.PropertyManager;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_POLICY;
import org.omg.IOP.TAG_INTERNET_IOP;

class Bidder implements ClientEngine {
    public static final int defaultBid = 0;
    private ORB _orb;
    private ClientConnectionManager _manager;
    
    /**
     * There is one bid per IIOP profile. equals and hashCode look only at host and port, so
     * profiles from different references that name the same endpoint count as the same bid.
     * Example: port 1570 with host "a" hashes to 1570 + 97 = 1667.
     */
    class Bid implements ManagedClientEngineBid {
	private IORValue                _iorv = null;
	private ProfileBodyValue	_profile = null;
	private int			_profileIndex = 0;
	private org.omg.CORBA.Object    _target = null;
	
	/**
	 * If the Bidder is responsible for monitoring
	 * the health of the host to which it is binding,
	 * this will indicate the estimated number of milliseconds
	 * it will take to reach the host.
	 */
	public int bid() {
	    // This is the supreme value
	    return -1;
	}
	
	/**
	 * The host and timeOut arguments are not used. The endpoint comes from the stored profile and
	 * the socket options from the enclosing Bidder, and a failed connect surfaces from Connection
	 * as COMM_FAILURE.
	 */
	public ProtocolConnection connect(String host, long timeOut) {
	    return new GiopConnection
		(_orb, new Connection(_orb, _profile, _noDelay, 
				      _tcpTimeout), _manager, this);
	}
	
	public boolean equals(Object o) {
	    if (this == o ) {
		return true;
	    }

	    if (o instanceof Bid) {
		Bid that = (Bid)o;
		
		if (this._profile.port != that._profile.port) {
		    return false;
		}
		if (!this._profile.host.equals(that._profile.host)) {
		    return false;
		}
		
		return true;
	    }

	    return false;
	}
	
	public ProtocolConnector getConnector(long timeOut) {
	    return new com.inprise.vbroker.GIOP.ProtocolConnector(_orb, _manager, this, 
					 _iorv, _profile, _profileIndex, 
					 timeOut);
	}
	
	public int hashCode() {
	    return _profile.port + _profile.host.hashCode();
	}
	
	public org.omg.CORBA.Object target() {
	    return _target;
	}
	
	Bid(ProfileBodyValue profile, int profileIndex, 
	    IORValue iorv, org.omg.CORBA.Object target) {
	    _profile = profile;
	    _profileIndex = profileIndex;
	    _iorv = iorv;
	    _target = target;
	}
	
	public String transport() {
	    return "iiop";
	}
    }
    
    private boolean _noDelay = false;
    private int _tcpTimeout = 0;
    
    /**
     * Properties under the prefix vbroker.ce.sckfwd.ccm. choose and configure the connection
     * manager. No-delay is on when either the sckfwd or the iiop tcpNoDelay property is true, and
     * the TCP timeout defaults to 0.
     */
    public Bidder(ORB orb, EngineManager engine) {
	_orb = orb;
	PropertyManager props = orb.getPropertyManager();
	String propPrefix = "vbroker.ce.sckfwd.ccm.";
	_manager = engine.getCCM(props.getString(propPrefix+"type")).create(propPrefix);
	_noDelay = (props.getBoolean
		    ("vbroker.ce.sckfwd.connection.tcpNoDelay", false) ||
		    props.getBoolean
		    ("vbroker.ce.iiop.connection.tcpNoDelay", false));
	_tcpTimeout = props.getInt("vbroker.orb.tcpTimeout", 0);
    }
    
    public void getBid(org.omg.CORBA.Object target, IORValue ior,
		       NameValuePair[] inMask,
		       ClientEngineBidPortfolio portfolio) {
	// inMask needs at least three entries, one per policy slot. A check is skipped only when its
	// slot holds exactly the waiving name and value.
	if (inMask[0] == null ||
	    !(inMask[0].name.equals("FIREWALL_PROXY_POLICY") && 
	      inMask[0].value.equals("DONT_USE_PROXY"))) {
	    try { 
		// A mode of 1 ends the call with no bids. INV_POLICY, raised when the policy is absent,
		// lets the check pass, and any other failure becomes INTERNAL.
		if (((ProxyPolicy)target._get_policy(1447645969)).proxy_mode() == 1) {
		    return;
		}
	    } catch(INV_POLICY ex) {
	    } catch(Exception e) {
		throw new INTERNAL("Policies incorrectly installed:" + e);
	    }
	}
	
	if (inMask[1] == null || 
	    !(inMask[1].name.equals("FIREWALL_TUNNEL_POLICY") &&
	      inMask[1].value.equals("DONT_TUNNEL"))) {
	    try { 
		if (((TunnelPolicy)target._get_policy(1447645968)).tunnel_mode() == 1) {
		    return;
		}
	    } catch(INV_POLICY ex) {	
	    } catch(Exception e) {
		throw new INTERNAL("Policies incorrectly installed:" + e);
	    }
	}
	
	if (inMask[2] == null ||
	    !(inMask[2].name.equals("FIREWALL_SECURITY_POLICY") && 
	      inMask[2].value.equals("UNSECURE"))) {
	    try { 
		if (((SecurityPolicy)target._get_policy(1447645970)).security_level() == 1) {
		    return;
		}
	    } catch(INV_POLICY ex) {	
	    } catch(Exception e) {
		throw new INTERNAL("Policies incorrectly installed:" + e);
	    }
	}
	
	// Profiles other than TAG_INTERNET_IOP are skipped. The index kept is the position in the full
	// profile list.
	for (int i = 0;i < ior.profiles.length;i++) {
	    if (ior.profiles[i].tag() == TAG_INTERNET_IOP.value) {
		portfolio.addBid(new Bid((ProfileBodyValue)ior.profiles[i], i, ior, 
					 target));
	    }
	}
    }
    
    //  This is ignored by this bidder
    public void setBidValue(int value) { 
    }
    
    /**
     * Shutting down the bidder shuts down the shared connection manager that the connections of
     * every Bid use.
     */
    public void shutdown() {
	_manager.shutdown();
    }
    
    public String transport() {
	return "iiop";
    }
}
