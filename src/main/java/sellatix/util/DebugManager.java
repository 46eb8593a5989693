package sellatix.util;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * A General Debugging Manager
 * <p>
 * Enables any instance of a Debuggable object to register
 * itself in a string-indexed tree-like data structure.
 * This name can then be used to dynamically
 * access the given Debuggable object.
 */
public class DebugManager
{
  /** Preference key for printing exceptions to standard out */
  private static final String PREF_EXC_SYSOUT = "debug.excsysout";
  private static final String PREF_PATH       = "ctc";

  private static final String COPYRIGHT = "Copyright (c) 2000 Acme Corp.";

  /** Maximum number of saved commands */
  private static final int MAX_HISTORY = 30;

  /** String used for command prompt */
  private static String prompt = "> ";

  /** Pointer to the unique DebugManager instance */
  private static DebugManager _instance = null;

  /** List of all the current PrintStreams */
  private static LinkedList printList = new LinkedList();

  /** Allows last-command or match-command functionality */
  private History history = new History();

  /** Flag as to whether exceptions get printed to standard out */
  private static boolean excToSysOut = true;

  /** Tells whether standard output is printed already so
    * we won't have to worry about duplicating stack traces.
    */
  private static boolean sysOutInList = false;

  /** Root of the debug tree hierarchy */
  private RootDebug root;

  /** Private constructor for the DebugManager (Singleton). */
  private DebugManager()
  {
    if (_instance != null)
      throw new RuntimeException("Fatal Error: "+
                                 "Multiple DebugManager instances present!");

    _instance = this;
    root = new RootDebug(this);

    excToSysOut = Preferences.instance().getBoolean(PREF_PATH,
                                                    PREF_EXC_SYSOUT,
                                                    false);
  }

  /**
   * Returns DebugManager instance.
   *
   * @return  the instance of the DebugManager
   */
  public static synchronized DebugManager instance()
  {
    if (_instance == null)
      _instance = new DebugManager();
    return _instance;
  }

  /**
   * Adds a PrintStream to the current list of outputs fo notify
   *
   * @param ps  the PrintStream to add
   */
  public void addPrintStream(PrintStream ps)
  {
    addPrintStream(ps, true);
  }

  /**
   * Adds a PrintStream to the current list of outputs fo notify
   *
   * @param ps     the PrintStream to add
   * @param greet  tells if the copyright text must be println(ed)
   */
  public void addPrintStream(PrintStream ps, boolean greet)
  {
    synchronized (printList)
    {
      if (!printList.contains(ps))
      {
        printList.add(ps);

        if (greet) {
          ps.println("CTC debugger");
          ps.println(COPYRIGHT);
          ps.print(prompt);
        }

        if (ps == System.out)
          sysOutInList = true;
      }
    }
  }

  /**
   * Removes a PrintStream from the list of outputs to notify
   *
   * @param ps  the PrintStream to remove
   */
  public void removePrintStream(PrintStream ps)
  {
    synchronized (printList)
    {
      printList.remove(ps);

      if (ps == System.out)
        sysOutInList = false;
    }
  }

  /**
   * Executes a debug command
   *
   * @param cmd  the command to execute
   */
  public synchronized boolean exec(String cmd)
  {
    cmd = (cmd == null) ? "" : cmd.trim();
    try
    {
      if (cmd.startsWith("!"))
      {
        cmd = history.load(cmd);
        if (cmd == null)
        {
          history.print();
          return false;
        }
      }

      StringTokenizer st = new StringTokenizer(cmd);
      String []token = new String[st.countTokens()];
      for (int i = 0; i < token.length; i++)
        token[i] = st.nextToken();

      // Empty command
      if (token.length == 0)
        return false;
      // QUIT/BYE/EXIT are system words used as commands
      if (token[0].toUpperCase().equals("QUIT") ||
          token[0].toUpperCase().equals("BYE") ||
          token[0].toUpperCase().equals("EXIT"))
      {
        println("Goodbye");
        return true;
      }

      if (root.apply(token, 0))
        history.save(cmd);
      else
        println("Syntax error");

    }
    catch (Exception e)
    {
      printStackTrace(e);
    }
    finally
    {
      print(prompt);
    }

    return false;
  }

  public synchronized void disposeClassLoader(ClassLoader cl)
  {
    root.disposeClassLoader(cl);
  }

  public static void printStackTrace(Throwable t)
  {
    synchronized (printList)
    {
      Iterator itr = printList.iterator();
      while (itr.hasNext())
        t.printStackTrace((PrintStream)itr.next());
    }

    if (excToSysOut && (!sysOutInList))
      t.printStackTrace(System.out);
  }

  /** The general help describing how to access the debugger */
  private static final String [][]helpMatrix =
        {
          {"?", "Print this help message"},
          {"quit, exit, bye", "Terminate debug session"},
          {"!!", "Execute last command"},
          {"!?", "Print command history"},
          {"!<number>", "Execute command at rank <number>"},
          {"!<text>", "Execute previous command matching <text>"}
        };

  /**
   * Accessor method for the <code>helpMatrix</code>
   *
   * @return a 2-dimensional array containing a <i>{command, description}</i>
   *     list in a table-like fashion
   */
  String [][]getHelpMatrix()
  {
    return helpMatrix;
  }

  /**
   * Prints a String (including a newline at the end) to all the Streams
   * in the listeners list.
   * <p>
   * The command to print to all listeners and to append
   * a newline character to it.
   *
   * @param message         The <code>String</code> to print
   *
   * @see java.io.PrintStream#println
   */
  public void println(String message)
  {
    synchronized (printList)
    {
      Iterator itr = printList.iterator();
      while (itr.hasNext())
        ((PrintStream)itr.next()).println(message);
    }
  }

  /**
   * Prints a String (excluding a newline at the end) to all the Streams
   * in the listeners list.
   * <p>
   * The command to print to all listeners without appending
   * a newline character to it.
   *
   * @param message         The <code>String</code> to print
   *
   * @see java.io.PrintStream#print
   */
  private void print(String message)
  {
    synchronized (printList)
    {
      Iterator itr = printList.iterator();
      while (itr.hasNext())
        ((PrintStream)itr.next()).print(message);
    }
  }

  /**
   * A class to allow user to do command match or execute last
   */
  class History
  {
    /** The list of all previous commands */
    private LinkedList _history = new LinkedList();

    /**
     * Saves a given command in the command list
     *
     * @param command the command to save
     */
    void save(String command)
    {
      ListIterator itr = _history.listIterator();
      while (itr.hasNext())
      {
        String tc = (String)itr.next();
        if (command.equals(tc))
        {
          itr.remove();
          break;
        }
      }

      // Order, with youngest first (and therefore oldest last)
      _history.addFirst(command);
      if (_history.size() > MAX_HISTORY)
        _history.removeLast();
    }

    /**
     * Prints the current command list
     */
    void print()
    {
      for (int i = 0, stop = _history.size(); i < stop; i++)
      {
        String strRank = ((i < 10) ? " " : "")+i;
        println("["+strRank+"] "+_history.get(i));
      }
    }

    /**
     * Loads a command from its line number, it it exists.
     *
     * @param command the command who's line number to load
     * @return the command from the history list, or null
     *     if no match is found
     */
    String load(String command)
    {
      String newCommand = null;

      command = command.substring(1);
      if (command.startsWith("?"))
        return null;

      StringTokenizer st = new StringTokenizer(command);
      if (!st.hasMoreTokens())
        return null;
      String commandNum = st.nextToken();

      if (commandNum.equals("!"))
        commandNum = "0";

      try
      {
        int index = Integer.parseInt(commandNum);
        if (index < _history.size())
          newCommand = (String)_history.get(index);
      }
      catch (NumberFormatException nfe)
      {
        ListIterator itr = _history.listIterator();
        while (itr.hasNext())
        {
          String tc = (String)itr.next();
          if (tc.indexOf(commandNum) != -1)
          {
            newCommand = tc;
            break;
          }
        }
      }

      if (newCommand != null)
        while (st.hasMoreTokens())
          newCommand += " "+st.nextToken();

      println("->"+newCommand);
      return newCommand;
    }
  }

  /**
   * Sets the mode used for printing exceptions and error (o)messages
   *
   * @param excToSysOut sets print to <code>System.out</code>
   */
  public void setExcToSysOut(boolean excToSysOut)
  {
    DebugManager.excToSysOut = excToSysOut;

    Preferences.instance().setBoolean(PREF_PATH, PREF_EXC_SYSOUT, excToSysOut);
  }

  /**
   * getExcToSysOut() the mode used for printing exceptions and error (o)messages
   * @return sysout method, true if sysout.
   */
  public boolean getExcToSysOut() {
    return excToSysOut;
  }

  /**
   * The Root (top level) of the debugging tree
   *
   * @return the root of the debugging tree
   */
  public RootDebug getRoot()
  {
    return root;
  }
}
