package sellatix.util.proxy;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The proxies of one forwarder binding (key "ctc.host:proxy.host:proxy.port"), by the address
 * of the client they serve.
 */
class CtcBinding
{
    private String  _key;
    private HashMap _proxies; // maps client address -> CtcProxy

    CtcBinding(String key)
    {
        _key     = key;
        _proxies = new HashMap();
    }

    CtcProxy get(String ipAddr)
    {
        return((CtcProxy)_proxies.get(ipAddr));
    }

    void put(String ipAddr, CtcProxy proxy)
    {
        _proxies.put(ipAddr,proxy);
    }

    CtcProxy remove(String ipAddr)
    {
        return((CtcProxy)_proxies.remove(ipAddr));
    }

    /**
     * @return any proxy of this binding, or null when it has none
     */
    CtcProxy any()
    {
        Iterator i = _proxies.values().iterator();
        if (i.hasNext() == true)
        {
            return((CtcProxy)i.next());
        }
        return(null);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(_key);
        sb.append('[');
        Iterator i = _proxies.keySet().iterator();
        while (i.hasNext() == true)
        {
            sb.append(i.next());
            if (i.hasNext() == true)
            {
                sb.append(' ');
            }
        }
        sb.append(']');
        return(sb.toString());
    }
}
