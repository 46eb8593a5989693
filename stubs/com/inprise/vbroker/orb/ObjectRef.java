// Stand-in for the commercial ORB's object reference: holds an IOR and the policies set on it.
package com.inprise.vbroker.orb;

import com.inprise.vbroker.IOP.IORValue;

import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;

public class ObjectRef extends ObjectImpl {
    private IORValue _ior;
    private Policy[] _policies;

    public ObjectRef(IORValue ior, Policy[] policies) {
        _ior = ior;
        _policies = policies;
    }

    public IORValue ior() { return _ior; }

    public String[] _ids() { return new String[0]; }

    /**
     * A policy type that was not set gives INV_POLICY.
     */
    public Policy _get_policy(int type) {
        for (int i = 0; i < _policies.length; i++) {
            if (_policies[i].policy_type() == type) {
                return _policies[i];
            }
        }
        throw new INV_POLICY();
    }
}
