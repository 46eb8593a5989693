/*
 * The root debug object sends each line to the DebugManager and, while a capture file is open, to
 * that file as well. It keeps bounded, newest-first buffers of recent exceptions and of vital log
 * messages. It applies preset log levels to debug objects as they are added, and it exposes
 * console commands for presets, header format, list layout, logging, dumps and telnet. The
 * constructor reads its settings from Preferences under one path, and several commands write them
 * back. The shared header buffer, date format and both buffers are used inside synchronized
 * methods.
 */
package sellatix.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/** This is a special KDebug instance that manages all other debug objects.
 * <p>Internally, RootDebug uses a Preferences object (Preferences.instance()) to store certain persistent data between sessions. These include debug keys
 * that can be preset on startup, the exception buffer size, list formatting, etc
 * <p>Constructor is intentionally package level protected.
 *
 */
public class RootDebug extends KDebug {
  /**
   * Defaults used only when Preferences holds no value; with 3 columns, a line length of 79 and
   * 1-character delimiter and prefix, printTable gets a column width of 25.
   */
  private static final int NUM_COLS = 3;
  private static final int LINE_LENGTH = 79;
  private static final int EXC_LIST_SIZE = 100;
  private static final int VITAL_MESSAGE_CAPACITY = 100;
  private static final String VITAL_MESSAGE_THRESHOLD = "WARNING";
  private static final String DELIMITER = " "; // cols delimiter (1 space)
  private static final String PREFIX = " ";

  //Timestamp, Thread
  private boolean printTimeStamp = false;
  private boolean printThread = false;
  private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

  //Presets
  private HashMap presetMap = new HashMap();

  //DebugManager
  private DebugManager dbm;

  //Exceptions Buffer
  private LinkedList excList = new LinkedList();

  //Default
  private static final int DEBUG_TELNET_PORT = 9401;

  private static final String PREFS_PATH = "ctc.debug";
  private static final String PREFS_BUFSIZE = "excBufSize";
  private static final String PREFS_VITAL_MESSAGE_CAPACITY = "vitalMsgCapacity";
  private static final String PREFS_VITAL_MESSAGE_THRESHOLD = "vitalMsgThreshold";
  private static final String PREFS_LIST_LINE_LEN = "list.maxLineLength";
  private static final String PREFS_LIST_COLS = "list.cols";
  private static final String PREFS_LIST_DUPS = "list.dups";
  private static final String PREFS_SAVE_KEYS = "keys";

  /**
   * Loaded once in the constructor from Preferences.instance(); every persisted setting in this
   * class is read or written through it under PREFS_PATH.
   */
  private Preferences prefs;
  /**
   * Cap on excList; rootPrintStackTrace removes one oldest entry per insert once the size exceeds
   * this value.
   */
  private int excBufSize;
  /**
   * Declared but not read anywhere in this class; the level that presets and set commands use is
   * KDebug.DefaultLogLevel.
   */
  private LogLevel myDefaultLoggingLevel = LogLevel.FINE; //safe preset
  private LogLevel myVitalMessageThreshold;
  private LinkedList myVitalMessageList = new LinkedList();
  /**
   * Cap on myVitalMessageList, applied the same way as excBufSize on each addVitalMessage.
   */
  protected int myVitalMessageCapacity;
  private int listCols;
  private int listLineLen;

  /** Constructor has internal package (default) visibility to prevent other
   * implementations. */
  RootDebug(DebugManager dbm) {
    super("",false);
    // The static root is assigned before the rest of construction, and the saved presets are
    // loaded before DebugSys is constructed on the last line.
    KDebug.root = this; //root
    this.dbm = dbm;
    prefs = Preferences.instance();

    //Load persisted parms
    excBufSize = prefs.getInt(PREFS_PATH,PREFS_BUFSIZE,EXC_LIST_SIZE);
    initVitalMessageThreshold();
    myVitalMessageCapacity = prefs.getInt(PREFS_PATH, PREFS_VITAL_MESSAGE_CAPACITY, VITAL_MESSAGE_CAPACITY);
    listCols = prefs.getInt(PREFS_PATH,PREFS_LIST_COLS,NUM_COLS);
    listLineLen = prefs.getInt(PREFS_PATH,PREFS_LIST_LINE_LEN,LINE_LENGTH);
    KDebug.listDup = prefs.getBoolean(PREFS_PATH,PREFS_LIST_DUPS,false);
    
    // Load the saved preset keys
    initPresetKeys();
    
    // Always load "Sys"
    new DebugSys();
  }

  /**
   * Reads the threshold by level name; a stored name that LogLevel.parse rejects falls back to
   * WARNING rather than failing construction.
   */
  protected void initVitalMessageThreshold() {
    String thresholdLevelName = prefs.getProperty(PREFS_PATH, PREFS_VITAL_MESSAGE_THRESHOLD, VITAL_MESSAGE_THRESHOLD);

    try {
      myVitalMessageThreshold = LogLevel.parse(thresholdLevelName);
    }
    catch (IllegalArgumentException ex) {
      myVitalMessageThreshold = LogLevel.WARNING;
    }
  }

  /**
   * Each saved entry has the form "Name LEVEL", split at the first space as saveKeysFor writes it;
   * e.g. "Sys FINE" presets key SYS to FINE, and an entry with no space is skipped.
   */
  protected void initPresetKeys() {
    try {
      String [] arr = prefs.getPropertyArray(PREFS_PATH,PREFS_SAVE_KEYS, new String[]{});
      for (int k = 0; k < arr.length; k++) {
        int idx = arr[k].indexOf(DELIMITER);
        if (idx >= 0) {
          String keyName = arr[k].substring(0,idx);
          String keySeverity = arr[k].substring(idx+1);
          preset(keyName,keySeverity);
          // special case
          if (keyName.equalsIgnoreCase("Preferences")) {
            KDebug d = getChild("Preferences");
            if (null != d)
              d.setLogLevel(keySeverity);
          }
        }
      }
    }
    catch (Exception ex) {
      warning("Unable to load saved keys from preferences file");
      rootPrintStackTrace(ex);
    }    
  }

  /**
   * Prints the trace through DebugManager and to the capture file, then records it in excList,
   * newest first, for dumpExceptions and getExceptionBuffer.
   */
  public synchronized void rootPrintStackTrace(Throwable t) {
    DebugManager.printStackTrace(t);
    if (log != null) {
      try {
        t.printStackTrace(log);
      }
      catch (Exception exc) {
        finest("Exception in rootPrintStackTrace(), e=" + t + " " + exc);
      }
    }
    ExcHolder eh = new ExcHolder(t);
    excList.addFirst(eh);
    if (excList.size() > excBufSize) excList.removeLast();
  }

  /**
   * The single output sink: every other display and dump path in this class ends here, so a line
   * goes to the console and, when logon has opened a file, to that file.
   */
  public synchronized void display(String line) {
    dbm.println(line);
    if (log != null) {
      try {
        log.println(line);
      }
      catch (Exception exc) {
        finest("Exception in display, text=" + line + " " + exc);
      }
    }
  }

  //Header
  private StringBuffer hdr = new StringBuffer();
  //Consts for Help(): Local methods: RootDebug
  public static final String Hpreset = "Preset debug key: Key name, Log Level";
  public static final String Hunpreset = "Remove preset debug key";
  public static final String HsaveKeys = "Persist current debug keyset";
  public static final String HclearKeys = "Remove saved preset keys";
  public static final String HstorePreferences = "Save preferences to file now";
  public static final String Htime = "Print timestamp in header";
  public static final String HtimePattern = "Set pattern, \"?\" shows current";
  public static final String Hthread = "Print thread name in header";
  public static final String HdumpClMap = "Dump class loader maps of debug objects";
  public static final String HshowPreset = "Show preset keys";
  public static final String Hread = "Read and execute commands from a file";
  /**
   * Capture file opened by logon and closed by logoff; while null, output goes only to the
   * DebugManager.
   */
  private PrintWriter log;
  public static final String Hlogon = "Capture all debug activity to a file";
  public static final String Hlogoff = "Stop capture and close log file";
  public static final String HdumpDiag = "Full diagnostic dump";
  public static final String HdumpExceptions = "Full exceptions dump";
  public static final String HdumpVitalMessages = "Show all captured vital messages";
  public static final String HresetVitalMessages = "Purge the vital messages list";
  public static final String Htelnetd = "Start a debug telnet session";
  public static final String HshowExceptions = "Show exceptions in stdout";
  public static final String HsetBufferSize = "Set exceptions buffer size";
  public static final String hshowBufferSize = "Show exception buffer size";
  public static final String Hdash = "Prints a dashed separation line";
  private static final String dashText = "--------------------------------";
  public static final String HformatList = "Format list output (dups,maxLineLen, cols)";
  public static final String HshowDefaultLogLevel = "Display the logging level assigned when using the preset/set/unset commands";
  public static final String HsetDefaultLogLevel = "Set default logging level (OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST) and enable tracing";

  /**
   * Builds "[prefix|thread] line", with the timestamp put directly in front when enabled, e.g.
   * "12:03:55[Sys|main] started". The reused hdr buffer is why this method is synchronized.
   */
  public synchronized void display(String prefix, String line) {
    hdr.setLength(0);
    if (printTimeStamp) hdr.append(getTimeStamp());
    hdr.append("[").append(prefix);
    if (printThread) hdr.append("|").append(Thread.currentThread().getName());
    hdr.append("] ").append(line);
    display(hdr.toString());
  }

  /**
   * Lists the help rows from the DebugManager's matrix first, then the inherited commands.
   */
  protected void printLocalMethods() {
    String[][] methods = dbm.getHelpMatrix();
    for (int k=0; k < methods.length; k++)
      printHelp(methods[k][0], methods[k][1]);
    super.printLocalMethods();
  }

  /**
   * Looks up the full name first and the short name second, both upper-cased, so a preset on the
   * full name wins. A preset "FOO" matches any instance whose short name is Foo unless its full
   * name has a preset of its own.
   */
  protected void newInstanceAdded(KDebug d) {
    String tag = d.getFullName().toUpperCase();
    LogLevel level = (LogLevel)presetMap.get(tag);
    if (level == null) {
      level = (LogLevel)presetMap.get(d.getName().toUpperCase());
    }
    if (level != null)
      d.setLogLevel(level);
  }

  /**
   * The message is kept only if its level value is at least the threshold's; with the default
   * WARNING threshold, FINE messages are dropped. OFF is never kept.
   */
  protected void preLogMessage(KDebug originator, LogLevel severity, String msg) {
    // Do not add the message to the vital messages list if the message is to be disabled or the severity is lower
    // than the one we have set the vital messages threshold at.
    if (severity != LogLevel.OFF && myVitalMessageThreshold.intValue() <= severity.intValue())
      addVitalMessage(new LogMessageHolder(originator, severity, msg));
  }

  /**
   * Newest first; once the size passes myVitalMessageCapacity, the oldest entry at the tail is
   * dropped.
   */
  protected synchronized void addVitalMessage(LogMessageHolder msgHolder) {
    myVitalMessageList.addFirst(msgHolder);
    if (myVitalMessageList.size() > myVitalMessageCapacity)
      myVitalMessageList.removeLast();
  }

  protected synchronized void purgeVitalMessages() {
    myVitalMessageList.clear();
  }

  public final void preset(String key) { preset(key, "FINE"); }

  /**
   * An unknown level name only prints a message and leaves any existing preset for that key
   * unchanged.
   */
  public final void preset(String key, String severity) {
    try {
      // Adding the severity value to the map
      LogLevel level = LogLevel.parse(severity);
      // uppercase all the keys to look up, so it is
      // case insensitive
      presetMap.put(key.toUpperCase(), level);
    }
    catch (IllegalArgumentException ex) {
      display("Invalid log level");
    }
  }

  public final void unpreset(String key) {
    presetMap.remove(key.toUpperCase());
  }

  /**
   * Collects "Name LEVEL" strings for every enabled object in the tree and writes them to the file
   * at once, replacing the previous saved set.
   */
  public final void saveKeys() {
    ArrayList arr = new ArrayList();
    saveKeysFor(this,arr);
    String [] sa = (String[])arr.toArray(new String[0]);
    prefs.setPropertyArray(PREFS_PATH,PREFS_SAVE_KEYS,sa);
    storePreferences();
  }

  /**
   * Removes only the persisted keys; presets already in presetMap stay in effect for this session.
   */
  public final void clearKeys() {
    prefs.removeProperty(PREFS_PATH,PREFS_SAVE_KEYS);
    storePreferences();
  }

  public final void storePreferences() {
    try {
      prefs.store();
    }
    catch (IOException ex) {
      warning("Unable to locate preferences file");
      rootPrintStackTrace(ex);
    }
  }

  //traverse inner instances before self
  protected void saveKeysFor(KDebug d, List arr) {
    Collection coll = d.getChildren(true);
    for (Iterator it = coll.iterator(); it.hasNext(); )
      saveKeysFor((KDebug)it.next(),arr);
    if (d.on()) {
      StringBuffer sb = new StringBuffer(d.getName());
      sb.append(DELIMITER).append(d.getLogLevel().toString());
      arr.add(sb.toString());
    }
  }

  public final void time(boolean on) {
    printTimeStamp = on;
    println("Print Timestamp in Header:" + printTimeStamp);
  }

  /**
   * "?" only prints the pattern; any other text replaces it, and SimpleDateFormat.applyPattern
   * throws IllegalArgumentException for a malformed pattern.
   */
  public final void timePattern(String pattern) {
    if (pattern.equals("?")) {
      println("current pattern \"" + sdf.toPattern() + "\"");
      println("(y)ear (M)onth (d)ay (H)our (m)in (s)ec (S)millisec");
    }
    else {
      sdf.applyPattern(pattern);
      // Forces getTimeStamp to reformat on its next call; otherwise a header within the same
      // millisecond would reuse text in the old pattern.
      cachedTime = 0; //reset
      println("New Timestamp set");
    }
  }

  public final void thread(boolean on) {
    printThread = on;
    println("Print Thread Name in Header:" + printThread);
  }

  public final void echo(String txt) { dbm.println(txt); }

  /**
   * Gathers all debug objects once through a set, groups them by their class loader's string form,
   * and prints each group's sorted names in a table.
   */
  public final void dumpClMap() {
    //collect objects into set (only once)
    Set set = new HashSet();
    addAllDebugObjects(set);
    //add objects to into map
    TreeMap map = new TreeMap();
    for (Iterator it = set.iterator(); it.hasNext(); ) {
      KDebug d = (KDebug)it.next();
      //check cloader map
      ClassLoader cl = d.getClass().getClassLoader();
      TreeMap cmap = (TreeMap)map.get(cl.toString());
      if (cmap == null) {
        cmap = new TreeMap(); //sorted names
        map.put(cl.toString(), cmap);
      }
      //map name
      String name = d.getFullName();
      //detect duplicate and do something
      if (cmap.get(name) != null) {
        // Appends a counter to a repeated full name: a second "A" becomes "A1", a third "A2", so
        // the map keeps every object.
        int dups = 1;
        //repeat until we find unique name
        for (;;) {
          String name2 = name + dups;
          if (cmap.get(name2) == null) {
            cmap.put(name2, d);
            break;
          }
          dups++;
        }
      }
      else {
        //no collision
        cmap.put(name, d);
      }
    }
    //output
    for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
      String cl = (String)it.next();
      TreeMap cmap = (TreeMap)map.get(cl);
      display("=======> Map for cl=" + cl + " count=" + cmap.size());
      printTable(cmap.keySet().iterator());
    }
    display("=======> Done");
  }

  public final void showPreset() {
    if (presetMap.size() > 0) {
      dash("Presets");
      Set set = presetMap.entrySet();
      printTable(set.iterator());
    }
    else
      display("no preset keys");
  }

  /**
   * Each non-blank line is echoed, cut at '#', split on whitespace and passed to apply. For
   * example "time true # ts" runs argv {"time","true"}. A line holding only a comment gives no
   * tokens and is skipped.
   */
  public final void read(String filename) {
    BufferedReader reader = null;
    try {
      String line;
      reader = new BufferedReader(new FileReader(filename));
      while ( (line = reader.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0)
          continue; // blank line
        display(line);
        // strip off any comments
        int idx = line.indexOf('#');
        if (idx >= 0)
          line = line.substring(0, idx);
        // now parse
        StringTokenizer st = new StringTokenizer(line);
        if (st.countTokens() > 0) {
          String[] argv = new String[st.countTokens()];
          // get all the tokens
          for (int k = 0; k < argv.length; k++)
            argv[k] = st.nextToken();
          apply(argv, 0);
        }
      }
    }
    catch (Exception ex) {
      display(ex.toString());
    }
    finally {
      if (reader != null) {
        try {
          reader.close();
        }
        catch (IOException exc) {
          finest("IOException in read(), filename=" + filename + " " + exc);
        }
      }
    }
  }

  /**
   * Only one capture file is open at a time; if opening fails, log stays null after the previous
   * file was closed.
   */
  public final void logon(String filename) {
    //Close any previous log
    if (log != null) logoff();
    try {
      this.log = new PrintWriter(new FileOutputStream(filename));
      // Runs after log is set, so this start message is also written to the new file.
      display("Start capture to file:" + filename);
    }
    catch (Exception ex) {
      display(ex.toString());
    }
  }

  public final void logoff() {
    if (log != null) {
      try {
        log.close();
      }
      catch (Exception exc) {
        finest("Exception in logoff() " + exc);
      }
      // Cleared before the message, so "Log file closed" appears only on the console.
      this.log = null;
      display("Log file closed");
    }
  }

  public final void dumpDiag() { execDebugDiag(); }

  /**
   * Prints each buffered exception with its capture time, from a clone of the buffer. The entries
   * are not passed through rootPrintStackTrace again, so the buffer keeps its contents and order.
   */
  public final synchronized void dumpExceptions() {
    dash("Exceptions Dump");
    int size = excList.size();
    if (size > 0) {
      DateFormat df = DateFormat.getDateTimeInstance();
      LinkedList copyList = (LinkedList)excList.clone();
      // Each exception is printed as rootPrintStackTrace prints it, but not recorded again, so the
      // buffer keeps its entries, their order and their capture times.
      for (Iterator it = copyList.iterator(); it.hasNext(); ) {
        ExcHolder eh = (ExcHolder)it.next();
        display(df.format(new Date(eh.time)) + "--------------------------");
        DebugManager.printStackTrace(eh.exc);
        if (log != null) eh.exc.printStackTrace(log);
      }
    }
    else
      display("No exception thrown");
  }

  /**
   * Returns a new list alternating a formatted capture time and its Throwable, newest first, so n
   * buffered exceptions give 2n elements.
   */
  public synchronized List getExceptionBuffer() {
    List excCopy = new LinkedList();
    int size = excList.size();
    if (size > 0) {
      DateFormat df = DateFormat.getDateTimeInstance();
      for (Iterator it = excList.iterator(); it.hasNext(); ) {
        ExcHolder eh = (ExcHolder)it.next();
        String dateString = df.format(new Date(eh.time));
        excCopy.add(dateString);
        excCopy.add(eh.exc);
      }
    }
    return excCopy;
  }

  public final synchronized void resetExceptionBuffer() { excList.clear(); }

  /**
   * Iterates a clone of the list and formats each message with the current sdf pattern, not the
   * pattern in use when it was captured.
   */
  public final synchronized void dumpVitalMessages() {
    dash("Vital Messages");
    if (!myVitalMessageList.isEmpty()) {
      // Send out a copy of the list
      LinkedList copyOfList = (LinkedList)myVitalMessageList.clone();
      for (Iterator it = copyOfList.iterator(); it.hasNext();)
        display(((LogMessageHolder)it.next()).getFormattedMessage());
    }
    else
      display("No vital messages captured");
    dash("--------------");
    display("\n");
  }

  public final void resetVitalMessages() {
    purgeVitalMessages();
  }

  public final void telnetd(String pw) { telnetd(pw, DEBUG_TELNET_PORT); }

  /**
   * Each call builds and starts a separate DebugTelnetd; the one-argument form uses port 9401.
   */
  public final void telnetd(String pw, int port) {
    DebugTelnetd td = new DebugTelnetd(this, port, pw);
    td.start();
  }

  public final void showExceptions(boolean on) { dbm.setExcToSysOut(on); }

  /**
   * Changes the cap in memory and in prefs but does not call storePreferences. The buffer is
   * trimmed only on later inserts, one entry each.
   */
  public final void setBufferSize(int sz) {
    excBufSize = sz;
    prefs.setInt(PREFS_PATH,PREFS_BUFSIZE,sz);
  }

  public final void showBufferSize() { display("Buffer size: " + excBufSize); }

  public final void dash(String txt) { display(dashText + txt + dashText); }

  /**
   * Updates the list layout used by printTable and the static KDebug.listDup, then writes all
   * three to prefs without storing the file.
   */
  public final void formatList(boolean dup, int maxlen, int cols) {
    KDebug.listDup = dup;
    listLineLen = maxlen;
    listCols = cols;
    display("Display dups=" + KDebug.listDup + " LineLen=" + listLineLen + " Cols=" + cols);
    //update preferences
    prefs.setInt(PREFS_PATH,PREFS_LIST_COLS,listCols);
    prefs.setInt(PREFS_PATH,PREFS_LIST_LINE_LEN,listLineLen);
    prefs.setBoolean(PREFS_PATH,PREFS_LIST_DUPS,KDebug.listDup);
  }

  public final void showDefaultLogLevel() {
    display(KDebug.DefaultLogLevel.toString());
  }

  /**
   * Parse errors are shown as their message; a null argument is reported as no level given, and
   * the old default stays.
   */
  public final void setDefaultLogLevel(String logLevel) {
    try {
      KDebug.DefaultLogLevel = LogLevel.parse(logLevel);
    }
    catch (IllegalArgumentException ex) {
      display(ex.getMessage());
    }
    catch (NullPointerException ex) {
      display("No logging level specified");
    }
  }

  private String cachedTimeStamp = null;
  private long cachedTime = 0;

  /**
   * Formats at most once per millisecond; a call with the same currentTimeMillis value as the last
   * one returns the cached string.
   */
  private String getTimeStamp() {
    long now = System.currentTimeMillis();
    if (now != cachedTime) {
      cachedTimeStamp = sdf.format(new Date(now));
      cachedTime = now;
    }
    return cachedTimeStamp;
  }

  // Print a table
  private void printTable(Iterator it, int cols, int width, String delim, String before) {
    //compute col width
    int colwidth = (width - before.length() - delim.length() * (cols - 1)) / cols;

    // A too-narrow layout prints nothing at all; e.g. width 5 with 3 columns gives (5-1-2)/3 = 0.
    if (colwidth < 2) {
      return;
    }

    int i = 0;
    StringBuffer sb = new StringBuffer();
    while (it.hasNext()) {
      if (i == 0) sb.append(before);
      String s = it.next().toString();
      int len = s.length();
      if (len <= colwidth) {
        sb.append(s); //add as is
        //fill with spaces
        for (; len < colwidth; len++)
          sb.append(' ');
      }
      else
        sb.append(s.substring(0,colwidth));
      i++;
      if (i == cols) {
        i = 0;
        display(sb.toString());
        sb.setLength(0); //reset line to avoid creating more StringBuffers
      }
      else
        sb.append(delim);
    }
    // Flushes a last row that has fewer than cols items.
    if (sb.length() > 0)
      display(sb.toString());
  }

  /**
   * Uses the current formatList settings.
   */
  void printTable(Iterator it) {
    printTable(it, listCols, listLineLen, DELIMITER, PREFIX);
  }

  // Holder for exc found on rootPrintStackTrace

  private class ExcHolder {
    Throwable exc;
    long time;
    ExcHolder(Throwable exc) {
      this.exc = exc;
      time = System.currentTimeMillis();
    }
  }

  
  /*
   * Inner class to hold information regarding a log message including severity and an originator name.
   */
  private class LogMessageHolder {
    long myLogTime;
    LogLevel myLogSeverity;
    String myLogOriginator;
    String myLogMessage;
    String myOriginatorThreadname;

    /**
     * Takes the originator's full name and the current thread's name when the message is logged,
     * since by dump time the logging thread has moved on.
     */
    LogMessageHolder(KDebug originator, LogLevel severity, String logMessage) {
      myLogOriginator = originator.getFullName();
      myLogMessage = logMessage;
      myLogSeverity = severity;
      myLogTime = System.currentTimeMillis();
      myOriginatorThreadname = Thread.currentThread().getName();
    }

    String getOriginator() {
      return myLogOriginator;
    }

    String getOriginatorThreadname() {
      return myOriginatorThreadname;
    }

    /*
     * Get the formatted log message including timestamp, originator's name and the log message itself.
     */
    String getFormattedMessage() {
      StringBuffer sb = new StringBuffer();
      // add timestamp
      sb.append(sdf.format(new Date(myLogTime)));
      // add originator info
      sb.append("[").append(myLogOriginator);
      sb.append("|");
      sb.append(myOriginatorThreadname);
      sb.append("] ");
      // add message text
      sb.append(myLogMessage);

      return sb.toString();
    }
  }
}
