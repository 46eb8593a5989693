// Stand-in for the commercial ORB's type com.inprise.vbroker.QoSExt.ProxyPolicy: a policy holding one value.
package com.inprise.vbroker.QoSExt;

import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;

public class ProxyPolicy extends ObjectImpl implements Policy {
    private int _value;

    public ProxyPolicy(int value) {
        _value = value;
    }

    public int proxy_mode() { return _value; }
    public int policy_type() { return 1447645969; }
    public Policy copy() { return new ProxyPolicy(_value); }
    public void destroy() { }
    public String[] _ids() { return new String[0]; }
}
