package sellatix.util;

import java.io.File;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches files for deletion and fires off an event when it has been deleted.
 * 
 */
public class FileDeleteMonitor
{
  private static int DEFAULT_INTERVAL = 5; // every 5 secs

  // singleton FileDeleteMonitor
  private static FileDeleteMonitor fdm = new FileDeleteMonitor();

  // Provides the timing mechanism to monitor for this file's existence
  private Timer timer;

  // poll interval in milliseconds
  private int timerInterval;

  private Hashtable tasks;

  /**
   * Method to return the instance of the FileDeleteMonitor.
   * 
   * @return FileDeleteMonitor
   */
  public static FileDeleteMonitor instance()
  {
    return fdm;
  }

  /**
   * Private constructor to set up the monitor.
   * 
   */
  private FileDeleteMonitor()
  {
    Preferences p = Preferences.instance();

    // The stored value is in seconds and is converted to milliseconds, so the default 5 becomes
    // 5000. Zero or less leaves timer and tasks null and makes add and remove do nothing.
    timerInterval = p.getInt("ctc", "deleteMonitorInterval", DEFAULT_INTERVAL);
    // Convert seconds to mSeconds
    timerInterval *= 1000;

    if (timerInterval > 0)
    {
      // A daemon timer does not keep the JVM running.
      timer = new Timer(true); // Entire timer subsystem becomes a daemon
      tasks = new Hashtable();
    }
  }

  /**
   * Method to add a Listener to a file's existence.
   * 
   * @param fdl
   *          FileDeleteListener
   * @param f
   *          File to check for existence
   */
  public synchronized void addListener(final FileDeleteListener fdl, File f)
  {
    if (timerInterval > 0)
    {
      // Any existing task for the same pair is dropped first, so re-adding restarts polling
      // instead of running two tasks.
      removeListener(fdl, f);

      // Create the task that will monitor when the file is deleted
      FileDeleteMonitorTask fdmt = new FileDeleteMonitorTask(this, fdl, f);

      // The key is the path followed by the listener's hash code, so a path "a.log" with hash 42
      // gives "a.log42".
      tasks.put(f.getPath() + fdl.hashCode(), fdmt);

      // Schedule a task to monitor the timer for this FileDeleteListener
      timer.schedule(fdmt, timerInterval, timerInterval);
    }
  }

  /**
   * Method to remove a Listener to a file.
   * 
   * @param fdl
   *          FileDeleteListener
   * @param f
   *          File to check for existence
   */
  public synchronized void removeListener(final FileDeleteListener fdl, File f)
  {
    if (timerInterval > 0)
    {
      // See if we have a task listening for this file/FileDeleteListener pair
      TimerTask tt = (TimerTask) tasks.remove(f.getPath() + fdl.hashCode());
      // If it exists, stop it
      if (tt != null)
      {
        tt.cancel();
      }
    }
  }

  /**
   * Method to fire the delete event to the Listener.
   * 
   * @param fdl
   *          FileDeleteListener
   * @param f
   *          File that no longer exists
   */
  protected void fireDeleteEvent(FileDeleteListener fdl, File f)
  {
    fdl.fileDeleted(f);
  }

  /**
   * Class to implement the monitoring task to fire off events when a file is no
   * longer there.
   * 
   */
  private static class FileDeleteMonitorTask extends TimerTask
  {
    private FileDeleteListener fdl; // The FileDeleteListener

    private File file; // The File that is being monitored

    private final FileDeleteMonitor monitor; // The FileDeleteMonitor instance

    public FileDeleteMonitorTask(FileDeleteMonitor fdm,
        FileDeleteListener fdl, File f)
    {
      monitor = fdm;
      this.fdl = fdl;
      file = f;
    }

    /**
     * Runs on the shared timer thread, first one interval after adding. The listener is called on
     * every poll while the file is missing, until removeListener cancels the task. What a listener
     * throws goes to KDebug.printStackTrace, so the shared timer thread goes on for every task.
     */
    public void run()
    {
      // If the file is gone, notify the listener
      if (!file.exists())
      {
        try
        {
          monitor.fireDeleteEvent(fdl, file);
        }
        catch (RuntimeException e)
        {
          KDebug.printStackTrace(e);
        }
      }
    }
  }
}
