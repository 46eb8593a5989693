package sellatix.util.orb.SCKFWD;

import sellatix.util.proxy.CtcProxyFactory;

import com.inprise.vbroker.IIOP.ProfileBodyValue;
import com.inprise.vbroker.IIOP.ProfileImpl;
import com.inprise.vbroker.IOP.ProfileValue;
import com.inprise.vbroker.ProtocolEngine.SocketConnection;
import com.inprise.vbroker.orb.ORB;
import com.inprise.vbroker.orb.TcpConnectionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.TIMEOUT;

/**
 * Socket connection.
 */
public class Connection implements SocketConnection, TcpConnectionInfo {
    private Socket _socket = null;
    private InputStream _input = null;
    private OutputStream _output = null;
    private boolean _noDelay = false;
    private long _timeout = 0;
    private ORB _orb = null;        
    private ProfileBodyValue _endpoint = null;
    private long _readBytes = 0;
    private long _writeBytes = 0;

    /**
     * Server-side constructor for an accepted socket. It skips initOptions, so no TCP_NODELAY or
     * read timeout is applied here. getPeerProfile builds the endpoint from the peer address.
     */
    public Connection(ORB orb, Socket socket) {
        _orb = orb;
        _socket = socket;
        
        try {
            _input = _socket.getInputStream();
            _output = _socket.getOutputStream();
        } catch (IOException ex) {
            throw new COMM_FAILURE(ex.toString());
        }
    }
    
    /** 
     * Constructor called during client side outgoing connection
     * creation.
     */
    public Connection(ORB orb, ProfileBodyValue profile, 
    		String localHostName, int localPort, boolean noDelay, long timeout) {
        // Options are stored before the socket exists so that initSocket can apply them. Any
        // failure, including an unresolvable local host name, surfaces as COMM_FAILURE.
        initOptions(orb, profile, noDelay, timeout);

        try {
            _socket = CtcProxyFactory.connect(profile.host,profile.port).getSocket(InetAddress.getByName(localHostName),localPort);

            initSocket();
        } catch (Exception ex) {
        	throw new COMM_FAILURE(ex.toString());
        }
    }

    /** 
     * Constructor called during client side outgoing connection
     * creation.
     */
    public Connection(ORB orb, ProfileBodyValue profile, boolean noDelay,
		      long timeout) {
        initOptions(orb, profile, noDelay, timeout);

        try {
            _socket = CtcProxyFactory.connect(profile.host,profile.port).getSocket();

            initSocket();
        } catch (Exception ex) {
            throw new COMM_FAILURE(ex.toString());
        }
    }

    /**
     * A step that fails throws COMM_FAILURE at once, and the later steps are not attempted.
     */
    public void close() {
        try {
            _socket.close();
        } catch (IOException ex) {
            throw new COMM_FAILURE(ex.toString());
        }

        try {
            if (_input != null) 
                _input.close();
        } catch (IOException ex) {
            throw new COMM_FAILURE(ex.toString());
        }

        try {
            if (_output != null) 
                _output.close();
        } catch (IOException ex) {
            throw new COMM_FAILURE(ex.toString());
        }
    }
    
    /**
     * Errors from flush are dropped silently.
     */
    public void flush() {
        try {
            _output.flush();
        } catch (IOException ex) {
            return;
        }
    }
        
    public String getHostName() {
        return _socket.getInetAddress().getHostAddress();
    }
        
    /**
     * Returns the Connection's input stream
     */
    public InputStream getInputStream() {
        return _input;
    }
	
    public String getLocalHostName() {
        return _socket.getLocalAddress().getHostAddress();
    }
        
    public int getLocalPortNumber() {
        return _socket.getLocalPort();
    }
        
    /**
     * Returns the Connection's output stream
     */
    public OutputStream getOutputStream() {
        return _output;
    }
        
    /**
     * For client connections this is the profile that was dialed. Otherwise it is built once from
     * the socket's peer address and cached.
     */
    public ProfileValue getPeerProfile() {
        if (_endpoint == null) {
            _endpoint = new ProfileImpl(_orb);
            _endpoint.host = this.getHostName();
            _endpoint.port = (short)this.getPortNumber();
        }
	
        return _endpoint;
    }
        
    public int getPortNumber() {
        return _socket.getPort();
    }
    
    public Socket getSocket()  {
   		return _socket;
    }
    
    public long getTotalBytesRead() {
	return _readBytes;
    }
    
    public long getTotalBytesWrote() {
	return _writeBytes;
    }
	
    /**
     * Timeouts of 10,000,000 or more are divided by 10000, so 50,000,000 becomes 5000 ms, while
     * 9,999,999 is kept as given. Zero leaves reads without a time limit.
     */
    private void initOptions(ORB orb, ProfileBodyValue profile,
                             boolean noDelay, long timeout) {
        _orb = orb;
        _endpoint = profile;
        _noDelay = noDelay;
        // Large timeout values are scaled down by 10000 to get msecs.
        if (timeout/10000000 > 0) _timeout = timeout/10000;
        else _timeout = timeout;
    }
        
    private void initSocket() throws SocketException, IOException {
        _socket.setTcpNoDelay(_noDelay);
        _socket.setSoTimeout((int)_timeout);
        _input = _socket.getInputStream();
        _output = _socket.getOutputStream();
    }
        
    /**
     * Returns true if we think Connection is connected to a peer,
     * false if it isn't.
     */
    public boolean isConnected() {
        // Only an IOException from available() counts as disconnected, so a peer that has stopped
        // sending still reports true.
        try {
	    _input.available();
	} catch (IOException ioEx) {
	    return false;
        }
	
	return true;
    }
        
        /**
         * Returns true if a call to read would not block at the moment
         */
    public boolean isDataAvailable() {
	return false;
    }
        
    public String name() {
	return (getLocalHostName() + ":" + getLocalPortNumber() + " --> " +
                getHostName() + ":" + getPortNumber());
    }
        
        /**
         * Reads length bytes into buffer starting at offset within buffer.
         * Blocking io.read() on the inputstream until length bytes are read.
         * Thus, if no data are available in inputstream or if not the complete
         * amount of data is available, a blocking read is performed.
         *
         * @param reading
         * @param blocking
         * @param buffer
         * @param offset
         * @param length
         */
    public void read(boolean reading, boolean blocking,
		     byte[] buffer, int offset, int length, 
		     long timeout) {
        try {
            if (_orb.debug) {
		_orb.print("Reading " + length + " bytes at offset " +
			   offset + " from " + _socket + " with timeout " + 
			   timeout + " msecs ... ");
            }
			
	    // Saved before the loop, because the loop counts length down to zero.
	    int didRead = length;
	    
            // A single read may return fewer bytes than asked, so reading continues until all have
            // arrived. The timeout argument is only logged; each wait is bounded by the socket
            // timeout.
            while (length > 0) {
		int len = _input.read(buffer, offset, length);
				
		// End of stream before the message is complete is treated as a broken connection.
		if (len == -1) {
                    throw new IOException("Peer disconnected socket");
		}
		
		offset += len;
		length -= len;
            }
		
            if (_orb.debug) {
		_orb.println("complete");
            }
	    
            _readBytes += didRead;
        } catch (InterruptedIOException tx) {
            if (_orb.debug) {
		_orb.println("timed out");
            }

            // A socket timeout raises TIMEOUT but leaves the connection open. Other I/O errors
            // close it first.
            throw new TIMEOUT();
        } catch (IOException ex) {
            if (_orb.debug) {
		_orb.println("failed");
            }
			
	    close();
            throw new COMM_FAILURE(ex.toString());
        }
    }
        
    public void setTcpNoDelay(boolean tnd) {
        _noDelay = tnd;
        
        // If the socket exists, set the value along with it
        // (otherwise, it will be set during the construction of the
        // socket)
        if (_socket != null) {
            try {
                _socket.setTcpNoDelay(_noDelay);
            } catch (SocketException e) {
                throw new COMM_FAILURE(e.toString());
            }
        }
    }

    public void setTcpTimeout(int soto) {
        _timeout = soto;

        // If the socket exists, set the timeout right now (if not, it
        // will happen in initSocket() when the socket is created)
        if (_socket != null) {
            try {
                _socket.setSoTimeout((int)_timeout);
            } catch (SocketException e) {
                throw new COMM_FAILURE(e.toString());
            }
        }
    }
    
    public String toString() {
        return "Connection[socket=" + _socket + "]";
    }

        /**
         * Writes length bytes in buffer to the output stream starting at offset.
         * Blocking io.write() on the output stream until length bytes are written.
         * @param writing
         * @param blocking
         * @param buffer
         * @param offset
         * @param length
         */
    public void write(boolean writing, boolean blocking,
		      byte[] buffer, int offset, int length, 
		      long timeout) {
        try {
            if (_orb.debug) {
		_orb.print("Writing " + length + " bytes at offset " + 
			   offset + " to " + _socket + " timeout " + timeout
			   + " msecs... ");
            }
	    
            // The count is updated only after the whole buffer is written, so a failed write adds
            // nothing to it.
            _output.write(buffer, offset, length);
			
            if (_orb.debug) {
		_orb.println("complete");
            }

            _writeBytes += length;
        } catch (InterruptedIOException tx) {
            if (_orb.debug) {
		_orb.println("timed out");
            }

            throw new TIMEOUT();
        } catch (IOException ex) {
            if (_orb.debug) {
		_orb.println("failed");
            }

	    close();
            throw new COMM_FAILURE(ex.toString());
        }
    }
}
