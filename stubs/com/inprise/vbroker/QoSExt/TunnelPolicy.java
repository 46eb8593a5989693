// Stand-in for the commercial ORB's type com.inprise.vbroker.QoSExt.TunnelPolicy: a policy holding one value.
package com.inprise.vbroker.QoSExt;

import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;

public class TunnelPolicy extends ObjectImpl implements Policy {
    private int _value;

    public TunnelPolicy(int value) {
        _value = value;
    }

    public int tunnel_mode() { return _value; }
    public int policy_type() { return 1447645968; }
    public Policy copy() { return new TunnelPolicy(_value); }
    public void destroy() { }
    public String[] _ids() { return new String[0]; }
}
