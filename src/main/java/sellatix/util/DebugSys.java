/*
 * Supplies debugger commands that report memory use after forcing garbage collection, list the
 * JVM's live threads, dump one thread's stack, and print a combined diagnostic summary. All output
 * goes through the inherited print, println and display helpers.
 */
package sellatix.util;

/**
 * System utilities. CTC specific.
 */
public class DebugSys extends KDebug implements IDebugDiag
{

  /** printed out if "help" is requested. */
  public static final String Hmem         = "Show memory usage and run GC";
  public static final String HlsThreads   = "List all threads";
  public static final String HdumpThread  = "Dump the stack of the specified thread";

  public DebugSys()
  {
    super("Sys");
  }

  /**
   * Reads total memory once before collecting, so the used figure is that total minus the final
   * free amount.
   */
  public final void mem()
  {
    Runtime r = Runtime.getRuntime();
    long total = r.totalMemory();
    long free = r.freeMemory();
    long oldfree;

    // Repeats finalization and GC while each pass frees more memory, and stops at the first pass
    // that gains nothing. For example, free going 10MB, then 30MB, then 30MB takes three passes.
    do {
      oldfree = free;
      r.runFinalization();
      r.gc();
      free = r.freeMemory();
    }
    while (free > oldfree);

    println("Used= " + (total - free) + ". Free= " + free + ". Total= " + total);
  }

  public final void lsThreads()
  {
    // Climbs the parent chain to the group whose parent is null, so the listing starts from the
    // top group visible from this thread.
    ThreadGroup topGroup;
    for (topGroup = Thread.currentThread().getThreadGroup();
      topGroup.getParent() != null;
      topGroup = topGroup.getParent());

    printThreads(topGroup);
  }

  public final void dumpThread(int num)
  {
    ThreadGroup topGroup;
    for (topGroup = Thread.currentThread().getThreadGroup();
      topGroup.getParent() != null;
      topGroup = topGroup.getParent());

    dumpThreadStack(topGroup, num);
  }

  private final void printThreads(ThreadGroup tTg)
  {
    String newLine = System.getProperty("line.separator");
    if (tTg == null || tTg.activeCount() <= 0)
      return;

    // activeCount is only an estimate, so enumerate may leave trailing slots null; the loop below
    // skips those.
    Thread lsAll[] = new Thread[tTg.activeCount()];
    tTg.enumerate(lsAll);

    println("Num  Thread                                   Priority    " + newLine +
              "----------------------------------------------------------");
    for (int i = 0; i < lsAll.length; i++) {
      if (lsAll[i] != null) {
        String threadname;
        int j;
        threadname = (lsAll[i].getName() != null) ?
                        lsAll[i].getName() :
                        "Unknown";
        // Pads one-digit indices with a space so they line up with two-digit ones, giving " 5"
        // beside "12".
        String strRank = ((i < 10) ? " " : "")+i;
        print("[" + strRank + "] " + threadname);
        j = 0;
        // Pads the name with spaces to 44 columns so priorities line up; a 10-character name gets
        // 34 spaces, and names of 44 or more characters get none.
        while (j < 44 - threadname.length()) {
          print(" ");
          j++;
        }
        println(lsAll[i].getPriority() + "");
      }
    }
    ThreadGroup lsGroup[] = new ThreadGroup[tTg.activeGroupCount()];
    for (int i = 0; i < lsGroup.length; i++)
      printThreads(lsGroup[i]);
  }

  private final void dumpThreadStack(ThreadGroup tTg, int num)
  {
    if (tTg == null || tTg.activeCount() <= 0)
      return;

    Thread lsAll[] = new Thread[tTg.activeCount()];
    tTg.enumerate(lsAll);

    // num is an index into this enumerate order of the top group; any index outside the filled
    // array length prints a hint instead.
    if (num >= 0 && num < lsAll.length) {
      println("Dumping Stack for " + lsAll[num].getName());
      StackTraceElement[] trace = lsAll[num].getStackTrace();
      for (int k = 0; k < trace.length; k++)
        println("\tat " + trace[k]);
    }
    else {
      println("There is no thread number " + num + ", use lsThreads.");
    }
  }

  /** Displays JVM, OS and user information, memory usage and threads */
  public final void dumpDiag()
  {
    display("JVM Version:"+
              System.getProperty("java.version"));
    display("JVM Vendor:"+
              System.getProperty("java.vendor"));
    // The OS name and version are joined with no separator between them.
    display("OS:"+
              System.getProperty("os.name")+System.getProperty("os.version"));
    display("User:"+
              System.getProperty("user.name"));

    mem();
    lsThreads();
  }
}
