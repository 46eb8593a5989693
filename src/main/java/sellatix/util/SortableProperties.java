/*
 * Properties whose key order can be switched to sorted; while the flag is on, keys() and
 * entrySet() both give sorted results, so store() writes lines in key order whichever of the two
 * it walks.
 */
package sellatix.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Properties that, while sorted keys are set, hand out their keys in sorted order so that
 * store() writes them sorted.
 */
public class SortableProperties extends Properties
{
  private boolean sortedKeys = false;

  public SortableProperties(Properties defaults)
  {
    super(defaults);
  }

  public synchronized void setSortedKeys(boolean sorted)
  {
    sortedKeys = sorted;
  }

  /**
   * Only this table's own keys are sorted, not those of the defaults; Collections.sort requires
   * keys that are mutually Comparable, such as Strings.
   */
  public synchronized Enumeration keys()
  {
    if (!sortedKeys)
      return super.keys();
    Vector keys = new Vector(keySet());
    Collections.sort(keys);
    return keys.elements();
  }

  public Set entrySet()
  {
    if (!sortedKeys)
      return super.entrySet();
    // Sorted by copying into a TreeMap; the view is unmodifiable, so removals through it cannot
    // reach the properties while sorting is on.
    TreeMap sorted = new TreeMap();
    for (Iterator it = super.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry)it.next();
      sorted.put(e.getKey(), e.getValue());
    }
    return Collections.unmodifiableSet(sorted.entrySet());
  }
}
