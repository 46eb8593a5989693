/*
 * An HTTP connection whose clients are always CtcHttpClient instances carrying this object's read
 * timeout. connect() builds the client only once, guarded by the connected flag, and keeps its
 * print stream for getPrintStream(). setSoTimeout() stores the timeout for later clients and
 * applies it to the current client if one exists.
 */
package sellatix.util;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.HttpURLConnection;

/**
 * HttpURLConnection that connects through a CtcHttpClient
 * with a configurable socket timeout.
 */
public class CtcHttpURLConnection extends sun.net.www.protocol.http.HttpURLConnection
{
    /**
     * The default is 60000 ms, the same value CtcHttpClient.openServer() sets.
     */
    private int _timeout = 60 * 1000;

    protected HttpClient getNewClient(URL url) throws IOException
    {
        return getProxiedClient(url, null, -1);
    }

    protected HttpClient getProxiedClient(URL url, String proxyHost, int proxyPort)
    throws IOException
    {
        // The proxy arguments are not passed on; the client is built with a null host and port -1.
        CtcHttpClient ret = new CtcHttpClient(url, null, -1);
        ret.setSoTimeout(_timeout);
        return ret;
    }

    protected CtcHttpURLConnection(URL u, CtcURLStreamHandler handler)
    throws IOException
    {
        super(u, handler);
    }

    public CtcHttpURLConnection(URL u, String host, int port)
    throws IOException
    {
        this(u, new CtcURLStreamHandler(host, port));
    }

    public void connect() throws IOException
    {
        if (connected)
            return;
        // This cast holds because both constructors supply a CtcURLStreamHandler.
        CtcURLStreamHandler ctcHndlr = (CtcURLStreamHandler)handler;
        http = getProxiedClient(url, ctcHndlr.getProxy(), ctcHndlr.getProxyPort());
        ps = (PrintStream)http.getOutputStream();
        connected = true;
    }

    public PrintStream getPrintStream()
    {
        // Returns null until connect() has run.
        return ps;
    }

    public void setSoTimeout(int timeout)
    throws IOException
    {
        _timeout = timeout;
        if ( http != null )
            ((CtcHttpClient)http).setSoTimeout(_timeout);
    }
}
