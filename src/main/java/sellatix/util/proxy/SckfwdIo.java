/*
 * Opens a TCP connection to a SCKFWD server with a 5-second connect limit, then reads and writes
 * the protocol's fields over it. The connect runs on a helper thread, which hands the socket back
 * through the shared _socket field while holding the fetcher's monitor. Multi-byte integers are
 * written and read big-endian, and the helpers that write a whole message (method list, request)
 * flush at their end. Reply classes in this package read through readByte, readAddress and the
 * error helpers, so the stream position is the only parser state they share.
 */
package sellatix.util.proxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

class SckfwdIo {
  private Socket _socket;
  private DataInputStream _is;
  private OutputStream _os;
  private int _version;

  /**
   * Connects on its own thread so the constructor can give up after a timeout. The result is
   * published only while holding this object's monitor, either into the outer _socket or into
   * _failure.
   */
  private class SckfwdSocketFetcher implements Runnable {
    private String _host;
    private int _port;
    private boolean _aborted;
    private IOException _failure;

    SckfwdSocketFetcher(String host, int port) {
      _host = host;
      _port = port;
      _aborted = false;
    }

    public void run() {
      try {
        Socket socket = new Socket(_host, _port);
        synchronized (this) {
          // If the constructor has already timed out and aborted, the late socket is closed here
          // instead of being handed back.
          if (_aborted) {
            socket.close();
          } else {
            _socket = socket;
            notify();
          }
        }
      } catch (IOException ioe) {
        synchronized (this) {
          _failure = ioe;
          notify();
        }
      }
    }

    void abort() {
      _aborted = true;
    }
  }

  SckfwdIo(int version, String host, int port) throws IOException {
    _version = version;

    SckfwdSocketFetcher fetcher = new SckfwdSocketFetcher(host, port);
    Thread thread = new Thread(fetcher, "SckfwdIo for " + host + ":" + port);
    _socket = null;
    // The thread is started while this monitor is held, so run cannot notify until the wait below
    // releases the monitor. A notify sent before the wait would otherwise be lost, and the full
    // 5000 ms would pass.
    synchronized (fetcher) {
      thread.start();
      try {
        fetcher.wait(5000);
      } catch (InterruptedException ie) { }

      // Still null after the wait means either the connect failed, with its IOException kept in
      // _failure, or nothing arrived within 5000 ms. abort makes a connection that completes later
      // close itself.
      if (_socket == null) {
        fetcher.abort();
        thread.interrupt();
        if (fetcher._failure != null) {
          throw fetcher._failure;
        }
        throw new ConnectException("Timeout opening " + host + ":" + port);
      }
    }

    // Reads on the socket block for at most 60000 ms before throwing SocketTimeoutException.
    _socket.setSoTimeout(60000);
    _is = new DataInputStream(_socket.getInputStream());
    _os = _socket.getOutputStream();
  }

  void destroy() throws IOException {
    _os.close();
    _is.close();
    _socket.close();
  }

  void close() throws IOException {
    _is.close();
    _os.close();
    _socket.close();
  }

  int available() throws IOException {
    return _is.available();
  }

  void skip(long howMuch) throws IOException {
    _is.skip(howMuch);
  }

  IOException protocolError(String reason) {
    return new IOException(reason);
  }

  /**
   * Maps a reply code from the server to an IOException message. A code without its own case keeps
   * its number in the text.
   */
  IOException requestException(int reason) {
    String reasonString;

    switch (reason) {
      case Sckfwd.SCKFWD_FAILED:
        reasonString = "SCKFWD server general failure";
        break;

      case Sckfwd.SCKFWD_DISALLOWED:
        reasonString = "Connection not allowed by SCKFWD ruleset";
        break;

      case Sckfwd.SCKFWD_UNREACHABLE_NET:
        reasonString = "Network unreachable via SCKFWD";
        break;

      case Sckfwd.SCKFWD_UNREACHABLE_HOST:
        reasonString = "Host unreachable via SCKFWD";
        break;

      case Sckfwd.SCKFWD_REFUSED:
        reasonString = "Host refused connection by SCKFWD server";
        break;

      case Sckfwd.SCKFWD_EXPIRED:
        reasonString = "TTL exceeded connecting to host by SCKFWD server";
        break;

      case Sckfwd.SCKFWD_UNSUPPORTED_COMMAND:
        reasonString = "SCKFWD command not supported";
        break;

      case Sckfwd.SCKFWD_UNSUPPORTED_ADDRESS:
        reasonString = "SCKFWD address type not supported";
        break;

      default:
        reasonString = "SCKFWD failed with unknown code " + reason;
        break;
    }

    return new IOException(reasonString);
  }

  int readByte() throws IOException {
    byte buf[] = new byte[1];

    _is.readFully(buf, 0, buf.length);
    // Masking with 0xFF yields 0..255, so a byte 0xC8 comes back as 200 instead of -56.
    return buf[0] & 0xFF;
  }

  /**
   * Reads two bytes in network order: bytes 0x01 0x02 give 0x02 plus 0x01 shifted left by 8, which
   * is 258.
   */
  int readShort() throws IOException {
    byte buf[] = new byte[2];
    int value = 0;

    _is.readFully(buf, 0, buf.length);
    for (int i = 0; i < buf.length; ++i) {
      value |= (buf[buf.length - 1 - i] & 0xFF) << (i * 8);
    }
    return value;
  }

  /**
   * Same big-endian assembly over four bytes. A first byte of 0x80 or more sets bit 31, so the
   * result is negative.
   */
  int readInt() throws IOException {
    byte buf[] = new byte[4];
    int value = 0;

    _is.readFully(buf, 0, buf.length);
    for (int i = 0; i < buf.length; ++i) {
      value |= (buf[buf.length - 1 - i] & 0xFF) << (i * 8);
    }
    return value;
  }

  /**
   * Gives the unsigned value of a byte: -64 becomes 256 - 64 = 192.
   */
  private int uByte(byte b) {
    if (b < 0) {
      return 256 + b;
    } else {
      return b;
    }
  }

  /**
   * Reads four address bytes and joins their unsigned values with dots, so C0 A8 00 01 reads as
   * 192.168.0.1.
   */
  String readIpV4() throws IOException {
    byte buf[] = new byte[4];

    _is.readFully(buf, 0, buf.length);

    StringBuffer sb = new StringBuffer();
    sb.append(uByte(buf[0]));
    for (int i = 1; i < buf.length; ++i) {
      sb.append('.');
      sb.append(uByte(buf[i]));
    }
    return sb.toString();
  }

  /**
   * Only IPv4 is decoded. For any other type, the bytes already received are skipped before
   * throwing, so they are not read as part of a later reply.
   */
  String readAddress(int aType) throws IOException {
    switch (aType) {
      case Sckfwd.SCKFWD_IPV4:
        return readIpV4();

      case Sckfwd.SCKFWD_NAME:
        skip(available());
        throw protocolError("Domain name addresses not implemented");

      case Sckfwd.SCKFWD_IPV6:
        skip(available());
        throw protocolError("IPV6 addresses not implemented");

      default:
        skip(available());
        throw protocolError("invalid address type (" + aType + ")");
    }
  }

  void writeByte(int value) throws IOException {
    byte buf[] = new byte[1];

    // Only the low 8 bits are sent, so 300 goes out as 44.
    buf[0] = (byte)value;
    _os.write(buf, 0, buf.length);
  }

  void writeShort(int value) throws IOException {
    byte buf[] = new byte[2];

    for (int i = 0; i < buf.length; ++i) {
      // Fills the buffer from the last byte backwards: 258 gives buf[1] = 0x02 and buf[0] = 0x01.
      buf[buf.length - 1 - i] = (byte)(value >>> (i * 8));
    }
    _os.write(buf, 0, buf.length);
  }

  void writeInt(int value) throws IOException {
    byte buf[] = new byte[4];

    for (int i = 0; i < buf.length; ++i) {
      buf[buf.length - 1 - i] = (byte)(value >>> (i * 8));
    }
    _os.write(buf, 0, buf.length);
  }

  void writeIpV4(String host) throws IOException {
    // Resolves the host name if needed and sends the raw bytes that getAddress returns, four for
    // an IPv4 address.
    byte buf[] = InetAddress.getByName(host).getAddress();

    _os.write(buf, 0, buf.length);
  }

  /**
   * Sends the method-selection greeting: the version, the method count as one byte, then one byte
   * per method code.
   */
  void writeMethods(int methods[]) throws IOException {
    writeByte(getVersion());
    writeByte(methods.length);
    for (int i = 0; i < methods.length; ++i) {
      writeByte(methods[i]);
    }
    _os.flush();
  }

  /**
   * Lays out a request as VER, CMD, a zero reserved byte, the IPv4 address type, four address
   * bytes and a two-byte port, then flushes so the server gets it whole.
   */
  void writeRequest(int command, String host, int port) throws IOException {
    writeByte(getVersion());
    writeByte(command); // command;
    writeByte(0); // reserved;
    writeByte(Sckfwd.SCKFWD_IPV4); // aType;
    writeIpV4(host);
    writeShort(port);
    _os.flush();
  }

  void writeConnect(String host, int port) throws IOException {
    writeRequest(Sckfwd.SCKFWD_CONNECT, host, port);
  }

  void writeBind(String host, int port) throws IOException {
    writeRequest(Sckfwd.SCKFWD_BIND, host, port);
  }

  /**
   * Sends this host's own address, with port 0, as the request address.
   */
  void writeWhoami() throws IOException {
    writeRequest(Sckfwd.SCKFWD_WHOAMI, InetAddress.getLocalHost().getHostAddress(), 0);
  }

  void writeClients() throws IOException {
    writeRequest(Sckfwd.SCKFWD_CLIENTS, InetAddress.getLocalHost().getHostAddress(), 0);
  }

  Socket getSocket() {
    return _socket;
  }

  int getVersion() {
    return _version;
  }
}
