package sellatix.util.proxy;

import java.io.IOException;

/**
 * The successful reply to a request (connect, bind, whoami) is read in the following form:
 *   VER - version (see readVersion)
 *   REP - 1 byte
 *   x00 - reserved
 *   ATYP - 1 byte
 *   ADDR - address of type ATYP
 *   PORT - 2 bytes
 */
class SckfwdRequestReply
    extends SckfwdReply
    implements Comparable
{
    private String _host;
    private int    _port;

    SckfwdRequestReply(SckfwdIo io)
        throws
            IOException
    {
        readVersion(io);

        int rep = io.readByte();
        if (rep != Sckfwd.SCKFWD_SUCCEEDED)
        {
            // empty buffer, report error
            io.skip(io.available());
            throw(io.requestException(rep));
        }

        int rsv = io.readByte();
        if (rsv != 0)
        {
            // empty buffer, report error
            io.skip(io.available());
            throw(io.protocolError("reserved byte ("+rsv+") not zero"));
        }

        int addrType = io.readByte();
        _host = io.readAddress(addrType);
        _port = io.readShort();
    }

    String getHost()
    {
        return(_host);
    }

    int getPort()
    {
        return(_port);
    }

    public String toString()
    {
        return(CtcProxyFactory.key(_host,_port));
    }

    public int compareTo(Object o)
    {
        SckfwdRequestReply rrep = (SckfwdRequestReply)o;
        int result = _host.compareTo(rrep._host);
        if (result == 0)
        {
            result = _port-rrep._port;
        }
        return(result);
    }

    public boolean equals(Object obj)
    {
        return(compareTo(obj) == 0);
    }

    public int hashCode()
    {
        return(_host.hashCode() ^ _port);
    }
}
