package sellatix.util.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * The successful 'clients' reply is read in the following form:
 *   VER - version (see readVersion)
 *   REP - 1 byte
 *   x00 - reserved
 *   ATYP - 1 byte
 *   SERVER - address of type ATYP
 *   N_CLIENTS - 2 bytes
 *   CLIENT - address of type ATYP - repeated N_CLIENTS times
 */
class SckfwdClientsReply
    extends SckfwdReply
    implements Comparable
{
    private String   _server;
    private String[] _clients;

    private static String _localAddress;

    /**
     * Resolved once when the class loads. Falls back to the IPv4 loopback if the local host name
     * cannot be resolved.
     */
    static
    {
        try
        {
            InetAddress addr = InetAddress.getLocalHost();
            _localAddress = addr.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            _localAddress = "127.0.0.1";
        }
    }

    SckfwdClientsReply(String server)
    {
        _server  = server;
        _clients = new String[0];
    }

    SckfwdClientsReply(String server, Collection clients)
        throws
            IOException
    {
        _server  = server;
        _clients = new String[clients.size()];
        int c = 0;
        Iterator i = clients.iterator();
        while (i.hasNext() == true)
        {
            String s = (String)i.next();
            // resolve the client to an ip address to normalize matching
            InetAddress cip = InetAddress.getByName(s);
            _clients[c++] = cip.getHostAddress();
        }

        // sort the clients array for binary search
        Arrays.sort(_clients);
    }

    SckfwdClientsReply(String server, SckfwdIo io)
        throws
            IOException
    {
        // Sckfwd.SCKFWD_IPV4, Sckfwd.SCKFWD_NAME, or Sckfwd.SCKFWD_IPV6
        int addrType = readAddressType(io);
        // The server and every client are read with the single address type read just above.
        _server = io.readAddress(addrType);
        int nclients = io.readShort();

        _clients = new String[nclients];
        for (int c=0; c<nclients; c++)
        {
            _clients[c] = io.readAddress(addrType);
        }

        // sort the clients array for binary search
        Arrays.sort(_clients);
    }

    String getServer()
    {
        return(_server);
    }

    boolean hasClient(String client)
    {
        return(Arrays.binarySearch(_clients,client) >= 0);
    }

    Collection clients()
    {
        ArrayList list = new ArrayList(_clients.length);
        for (int i=0; i<_clients.length; i++)
        {
            list.add(_clients[i]);
        }
        return(list);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<_clients.length; i++)
        {
            sb.append(" ");
            sb.append(_clients[i]);
        }
        return(sb.toString());
    }

    public int compareTo(Object o)
    {
        SckfwdClientsReply crep = (SckfwdClientsReply)o;
        // Orders by client count first, then element by element. Because both arrays are sorted,
        // equal sets compare as 0. The server is not part of the comparison.
        int result = _clients.length-crep._clients.length;
        if (result == 0)
        {
            for (int i=0; i<_clients.length; i++)
            {
                result = _clients[i].compareTo(crep._clients[i]);
                if (result != 0)
                {
                    break;
                }
            }
        }
        return(result);
    }

    public boolean equals(Object obj)
    {
        return(compareTo(obj) == 0);
    }

    public int hashCode()
    {
        // Combines the count with an XOR of the element hashes, so equal client lists give equal
        // codes.
        int code = _clients.length;
        for (int i=0; i<_clients.length; i++)
        {
            code ^= _clients[i].hashCode();
        }
        return(code);
    }

    boolean isCompatible(int sendVersion, int replyVersion)
    {
        // The request has to be version 3. The reply may be version 3 or 5.
        if (sendVersion != Sckfwd.SCKFWD_VER)
        {
            return(false);
        }
        return((replyVersion == Sckfwd.SCKFWD_VER) ||
               (replyVersion == Sckfwd.SCKFWD_V5));
    }
}
