// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.EngineManager: holds the
// listener factories and client engines registered by name, and makes listeners from them.
package com.inprise.vbroker.ProtocolEngine;

import java.util.HashMap;

public class EngineManager {
    private HashMap _listeners = new HashMap();
    private HashMap _engines = new HashMap();

    public synchronized void addListener(String type, ListenerFactory factory) {
        _listeners.put(type, factory);
    }

    public synchronized void addCE(String name, ClientEngine engine) {
        _engines.put(name, engine);
    }

    public synchronized ClientEngine getCE(String name) {
        return (ClientEngine)_engines.get(name);
    }

    public ClientConnectionManager getCCM(String type) {
        return new ClientConnectionManager();
    }

    public Listener createListener(String type, ServerConnectionManager scm, String propPrefix) {
        ListenerFactory factory;
        synchronized (this) {
            factory = (ListenerFactory)_listeners.get(type);
        }
        return factory.create(scm, propPrefix, type.toLowerCase());
    }
}
