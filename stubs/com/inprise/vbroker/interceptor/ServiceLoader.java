// Stand-in for the commercial ORB's type com.inprise.vbroker.interceptor.ServiceLoader.
package com.inprise.vbroker.interceptor;

import org.omg.CORBA.ORB;

public interface ServiceLoader {
    void init(ORB orb);
    void init_complete(ORB orb);
    void shutdown(ORB orb);
}
