/*
 * Extends the JDK HTTP client so that its socket is created through CtcProxyFactory when
 * CtcHttpRetriever.useProxy() is on, and directly otherwise. New() reuses a cached client for the
 * URL if one is present. openServer() connects through doConnect() and sets no-delay, keep-alive
 * and a 60-second read timeout, which setSoTimeout() can later change.
 */
package sellatix.util;

import sellatix.launcher.CtcHttpRetriever;
import sellatix.util.proxy.CtcProxyFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;

import sun.net.www.http.HttpClient;

/**
 * Subclass of sun.net.www.http.HttpClient.
 * This class provides flexibility in making connections
 * via their respective constructors and via the doConnect method.
 */
public class CtcHttpClient extends sun.net.www.http.HttpClient
{
    /** Creates a new instance of CtcHttpClient */
    public CtcHttpClient(URL url, String proxyHost, int proxyPort)
    throws IOException
    {
        this(url, proxyHost, proxyPort, false);
    }

    private CtcHttpClient(URL url, String proxyHost, int proxyPort,
        boolean useCache)
    throws IOException
    {
        super(url, useCache);
    }

    protected
    CtcHttpClient (URL url, boolean useCache) throws IOException
    {
        this(url, null, -1, useCache);
    }

    private CtcHttpClient (URL url)
    throws IOException
    {
        this(url, null, -1, false);
    }

    public static HttpClient New(URL url)
    throws IOException
    {
        // A cache hit is only pointed at the new URL; a miss builds and connects a new client.
        CtcHttpClient ret = (CtcHttpClient)kac.get(url, null);
        if (ret == null)
        {
            ret = new CtcHttpClient(url);   // CTOR called openServer()
        } else
        {
            ret.url = url;
        }
        return ret;  
    }

    protected Socket doConnect(String host, int port)
    throws IOException
    {
        if (CtcHttpRetriever.useProxy())
        {
            return CtcProxyFactory.connect(host, port).getSocket();
        }
        else
        {
            return super.doConnect(host, port);
        }
    }

    public void openServer(String server, int port)
    throws IOException
    {
        // The output stream is buffered, so written data goes out only when it is flushed.
        serverSocket = doConnect(server, port);
	serverOutput =
	    new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()));
        serverSocket.setTcpNoDelay(true);
        serverSocket.setKeepAlive(true);
        // 60 * 1000 ms gives a 60-second read timeout on each new connection.
        serverSocket.setSoTimeout(60 * 1000);
    }

    public void setSoTimeout(int timeout)
    throws IOException
    {
        // Requires openServer() to have run first, so that serverSocket is set.
        serverSocket.setSoTimeout(timeout);
    }
}
