// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.ClientEngine.
package com.inprise.vbroker.ProtocolEngine;

import com.inprise.vbroker.IOP.IORValue;

public interface ClientEngine {
    void getBid(org.omg.CORBA.Object target, IORValue ior, NameValuePair[] inMask,
                ClientEngineBidPortfolio portfolio);
    void setBidValue(int value);
    void shutdown();
    String transport();
}
