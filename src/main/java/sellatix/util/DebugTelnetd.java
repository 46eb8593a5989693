/*
 * Serves the debugger over TCP. The constructor binds a ServerSocket, scanning upward from the
 * requested port until a bind succeeds. run then serves one client at a time through runOnce, once
 * or repeatedly depending on singleRun, and closes the server socket afterwards. Each session may
 * first check a password. It then registers its socket PrintStream with the shared DebugManager so
 * command output reaches the client, and passes every line from read to exec until exec returns
 * true or the input ends.
 */
package sellatix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

/** This class provides the Telnet-Based Debugging Host
  *
  */

public class DebugTelnetd extends Thread
{
  /** The BufferedReader instance used for input */
  private BufferedReader in;

  /** The PrintStream instance used for output */
  private PrintStream outSocket;

  /** The ServerSocket */
  private ServerSocket serverSocket;

  /** The debug port */
  private int dbgPort;

  /** The DebugManager instance */
  private DebugManager dbm;

  /**
   * Persists across sessions because it is an instance field, so each session's toggle flips
   * whatever the previous session left.
   */
  private boolean echoMode;
  private static final String TOGGLE_ECHO = "~echo";

  /** The debug port password. Can be null in which case is disabled. */
  private String password;

  /** Only run once, and then exit?
    */
  private boolean singleRun;

  /** Creates DebugTelnetd with specified port number
    *
    */
  public DebugTelnetd(KDebug debug,
                      int    dbgPort,
                      String password)
  {
    // Defaults to a single session, after which run closes the server socket.
    this(debug, dbgPort, password, true);
  }

  /** Creates DebugTelnetd with specified port number & mode
    *
    */
  public DebugTelnetd(KDebug debug,
                      int    dbgPort,
                      String password,
                      boolean singleRun)
  {
    super("DebugTelnetd");
    this.singleRun = singleRun;
    this.password = password;

    dbm = DebugManager.instance();
    KDebug dbg = (debug == null) ? dbm.getRoot() : debug;

    // Each failed bind moves to the next port, so with 4000 busy the server tries 4001; the loop
    // exits at the first successful bind.
    while (dbgPort < 65535)
    {
      try
      {
        serverSocket = new ServerSocket(dbgPort);
        break;
      }
      catch (BindException be)
      {
        dbg.finer("BindException in DebugTelnetd() "+be);
      }
      catch (IOException ioe)
      {
        dbg.finer("IOException in DebugTelnetd() "+ioe);
      }
      ++dbgPort;
      dbg.display("Port already in use, checking next port "+dbgPort+
                  "...");
      System.err.println("Port already in use, checking next port "+dbgPort+
                  "...");
    }

    // Reports the port actually bound, which may be higher than the one requested.
    dbg.display("DebugTelnetd:  port is "+dbgPort);
    System.err.println("DebugTelnetd:  port is "+dbgPort);

    this.dbgPort = dbgPort;
    setName("DebugTelnetd port "+dbgPort);
  }

  /**
   * Method to find out which networkport this instance is running on
   * @return the port this instance is listening on
   */
  public int getDebugPort() {
    return dbgPort;
  }

  /** Does the actual work of this instance */
  public void run()
  {
    // The do-while guarantees at least one session even when singleRun is true.
    do
    {
      runOnce();
    }
    while (!singleRun);

    try
    {
      if (serverSocket != null)
        serverSocket.close();
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }

    System.err.println("DebugTelnetd: remote debugging disabled @ port "+dbgPort);

  }

  /** Does the actual work of this instance (for own loop control) */
  public void runOnce()
  {
    boolean quit = false;

    Socket fd = null;
    try
    {
      // Blocks until a client connects; only this one client is served until the session ends.
      fd = serverSocket.accept();

      in = new BufferedReader(new InputStreamReader(fd.getInputStream()));
      // Autoflush makes prompts and replies reach the client without explicit flushes.
      outSocket = new PrintStream(fd.getOutputStream(), true);

      if (password != null) {
        outSocket.println("Please enter password:  ");
        // Echo is switched off while the password is typed so the characters are not sent back,
        // then restored.
        boolean origEchoMode = echoMode;
        echoMode = false;
        String pass = read();
        echoMode = origEchoMode;
        if (!pass.equals(password)) {
          outSocket.println("Incorrect password");
          quit = true;
        }
      }
      if (!quit) {
        outSocket.println("CTC Debug front-end");
        // On the first session echoMode starts false, so this turns echo on and tells the client
        // the toggle command.
        toggleEcho();
        dbm.addPrintStream(outSocket);
      }

      while (!quit)
      {
        try
        {
          String s = read();
          if (s.equalsIgnoreCase(TOGGLE_ECHO)) {
            toggleEcho();
            // An empty command makes exec return false and only reprint the prompt, so the client
            // gets a fresh prompt after the toggle message.
            dbm.exec("");
            continue;
          }
          quit = dbm.exec(s);
        }
        catch (IOException ioe)
        {
          // read throws IOException at end of input, so a disconnect ends the session.
          quit = true;
        }
        catch (Exception e)
        {
          outSocket.print("Exception occurred: "+e);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (outSocket != null)
      {

        // Unregisters before closing so the manager stops writing to this stream.
        dbm.removePrintStream(outSocket);
        outSocket.flush();
        outSocket.close();
        outSocket = null;
      }

      try
      {
        if (in != null)
          in.close();
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }

      try
      {
        if (fd != null)
          fd.close();
      }
      catch (IOException ioe )
      {
        ioe.printStackTrace();
      }
    }
  }

  private String read() throws Exception
  {
    int c;
    StringBuffer sb = new StringBuffer();
    while (true) {
      c = in.read();
      if (c == -1)
        throw new IOException("EOF");

      // Echoes every byte, including CR and backspace, before it is interpreted.
      if (echoMode) {
        outSocket.print((char)c);
      }

      // For example, the bytes a, b, 0x08, c, CR, LF yield "ac": the CR is dropped and the
      // backspace removes the b.
      if (c == '\n')
        return sb.toString();

      if (c == '\r')
        continue;

      if (c == 0x08) {
        if (sb.length() > 0)
          sb.deleteCharAt(sb.length() - 1);
        continue;
      }

      sb.append((char)c);
    }
  }

  private void toggleEcho() {
    // Flips echoMode and reports the new state on the socket, so outSocket must already be open.
    echoMode = !echoMode;
    outSocket.println("Echo="+echoMode+
                      " To toggle echo mode, type \""+TOGGLE_ECHO+"\"");
  }
}
