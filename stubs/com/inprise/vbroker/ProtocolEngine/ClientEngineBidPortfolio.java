// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.ClientEngineBidPortfolio:
// holds the bids placed in it, in order.
package com.inprise.vbroker.ProtocolEngine;

import java.util.ArrayList;
import java.util.List;

public class ClientEngineBidPortfolio {
    private ArrayList _bids = new ArrayList();

    public void addBid(ManagedClientEngineBid bid) {
        _bids.add(bid);
    }

    public List bids() {
        return _bids;
    }
}
