package sellatix.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Event bus that keeps a set of observers per source object.
 * <p>
 * Observers register interest in a source object; events notified for that
 * source are delivered synchronously to each of its observers as a
 * {@link BusEvent}.
 *  
 */
public class EventBus extends Observable
{
  private static EventBus      instance = null;

  private        KDebug        dbg = new EventBusDebug(this);

  /**
   * Keys are source objects, and each value is a synchronized set, so an observer is held at most
   * once per source.
   */
  private Map                  map      = Collections
                                            .synchronizedMap(new HashMap());
  
  private EventBus()
  {
  }

  public static synchronized EventBus instance()
  {
    if (instance == null)
    {
      instance = new EventBus();
    }

    return instance;
  }

  public void addObserver(Observer o, Object source)
  {
    if (dbg.isFinestEnabled())
    {
      dbg.println("addObserver observer=" + o + " source=" + source);
    }
    
    Set s;
    // Adding and deleting hold the map lock, so a set is never made twice nor dropped while an
    // observer is added to it.
    synchronized (map)
    {
      s = (Set) map.get(source);
      if (s == null)
      {
        s = Collections.synchronizedSet(new HashSet());
        map.put(source, s);
      }
      s.add(o);
    }
  }

  public void deleteObserver(Observer o, Object source)
  {
    if (dbg.isFinestEnabled())
    {
      dbg.println("deleteObserver observer=" + o + " source=" + source);
    }
    
    Set s;
    synchronized (map)
    {
      s = (Set) map.get(source);
      if (s != null)
      {
        s.remove(o);
        // Empty sets are dropped so that a source with no observers leaves no entry.
        if (s.isEmpty())
        {
          map.remove(source);
        }
      }
    }
  }

  public void deleteObserver(Observer o)
  {
    if (dbg.isFinestEnabled())
    {
      dbg.println("deleteObserver observer=" + o + " source=all");
    }
    
    // Keys are copied before the loop because each inner call can remove an entry. The map lock is
    // held for the whole sweep and is re-entrant for those calls.
    synchronized (map)
    {
      Object[] keys = map.keySet().toArray();

      for (int i = 0; i < keys.length; ++i)
      {
        deleteObserver(o, keys[i]);
      }
    }
  }

  public void notifyEvent(Object source, Object event)
  {
    if (dbg.isFinestEnabled())
    {
      dbg.println("notifyObservers source=" + source + " event=" + event);
    }

    Set s = (Set) map.get(source);
    if (s == null) return;
    
    Set copySet;
    // Delivery runs over a copy taken under the set's lock, so observers may add or remove
    // themselves during update. Observers added now miss this event.
    synchronized(s)
    {
      copySet = new HashSet(s);
    }
    
    BusEvent be = new BusEvent(source, event);
    Observer o;
    Iterator iter = copySet.iterator();
    while(iter.hasNext())
    {
      o = (Observer)iter.next();
      if (dbg.isFinestEnabled())
      {
        dbg.println("notifying observer=" + o);
      }
      // Delivery is synchronous on the caller's thread. An exception from one observer is logged
      // and the rest are still notified.
      try
      {
        o.update(this, be);      
      }
      catch (Exception exc)
      {
        KDebug.printStackTrace(exc);
      }
    }
  }

  public static class EventBusDebug extends KDebug
  {
    private final EventBus bus;

    EventBusDebug(EventBus bus)
    {
      super("EventBus");
      
      this.bus = bus;
    }

    public final void dumpDiag()
    {
      Set s;
      display("EventBus dump");
      // A synchronized map must be locked by hand while its key set is iterated. The lock also
      // keeps each set still while it is copied, since adding and deleting hold it too.
      synchronized (bus.map)
      {
        Iterator iter;
        Iterator obsIter;
        Object source;
        for (iter = bus.map.keySet().iterator(); iter.hasNext();)
        {
          source = iter.next();
          display("    source=" + source);
          // iterate over a copy of the set
          s = (Set) bus.map.get(source);
          HashSet copySet = new HashSet(s);
          for (obsIter = copySet.iterator(); obsIter.hasNext();)
          {
            display("        observer=" + obsIter.next());
          }
        }
      }
    }

  }
}
