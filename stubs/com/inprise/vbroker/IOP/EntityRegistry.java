// Stand-in for the commercial ORB's type com.inprise.vbroker.IOP.EntityRegistry: holds the profile
// factories registered per profile tag.
package com.inprise.vbroker.IOP;

import java.util.HashMap;

import org.omg.CORBA.INTERNAL;

public class EntityRegistry {
    private HashMap _factories = new HashMap();

    /**
     * A second factory for the same tag gives INTERNAL.
     */
    public synchronized void registerProfileFactory(int tag, ProfileValueFactory factory) {
        Integer key = new Integer(tag);
        if (_factories.containsKey(key)) {
            throw new INTERNAL("profile factory for tag " + tag + " already registered");
        }
        _factories.put(key, factory);
    }
}
