// Stand-in for the commercial ORB's type com.inprise.vbroker.QoSExt.SecurityPolicy: a policy holding one value.
package com.inprise.vbroker.QoSExt;

import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;

public class SecurityPolicy extends ObjectImpl implements Policy {
    private int _value;

    public SecurityPolicy(int value) {
        _value = value;
    }

    public int security_level() { return _value; }
    public int policy_type() { return 1447645970; }
    public Policy copy() { return new SecurityPolicy(_value); }
    public void destroy() { }
    public String[] _ids() { return new String[0]; }
}
