package sellatix.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/** This class provides the Console-Based Debugging Host
  */

public class DebugConsole implements Runnable
{
  /** The java.lang.Thread instance corresponding to the DebugConsole */
  private static Thread debugConsoleThread;

  /** The BufferedReader instance used for input */
  private BufferedReader reader;

  /** The PrintStream instance used for output */
  private PrintStream writer;

  /** The time where the debug console will begin to read input */
  private long startTime;

  /** The DebugManager instance */
  private DebugManager dbm;

  /** Constructs a DebugConsole which uses standard input and standard output */
  public DebugConsole()
  {
    this(System.in, System.out);
  }

  /** Constructs a DebugConsole with specified input and output streams
    *
    * @param is  the InputStream instance for input
    * @param ps  the PrintStream instance for output
    */
  public DebugConsole(InputStream is, PrintStream ps)
  {
    reader = new BufferedReader(new InputStreamReader(is));
    writer = ps;
    startTime = System.currentTimeMillis()+500;
    dbm = DebugManager.instance();
  }

  /** Create a Debug Console instance. */
  public static void startInstance()
  {
    synchronized (DebugConsole.class) {

      if (debugConsoleThread == null) {
        debugConsoleThread = new Thread(new DebugConsole(),
                                        "Debug Console");
        debugConsoleThread.start();
      }
    }
  }

  /** Does the actual work of this instance */
  public void run()
  {
    dbm.addPrintStream(writer);

    boolean quit = false;
    while (!quit)
    {
      try
      {
        String s = reader.readLine();
        if (s == null)
          break;
        if (startTime == 0 || startTime < System.currentTimeMillis())
        {
          quit = dbm.exec(s);
          startTime = 0;
        }
      }
      catch (Exception e)
      {
        writer.println("Exception occurred: "+e);
      }

    }
    dbm.removePrintStream(writer);
    synchronized (DebugConsole.class) {
      debugConsoleThread = null;
    }
  }
}
