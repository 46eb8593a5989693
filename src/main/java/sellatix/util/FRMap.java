package sellatix.util;

import java.util.HashMap;

/**
 * A forward and reverse map: get(key) gives the value and get(value) gives its key.
 */
public class FRMap
{
  private final HashMap forward = new HashMap();
  private final HashMap reverse = new HashMap();

  public synchronized Object get(Object keyOrValue)
  {
    Object found = forward.get(keyOrValue);
    if (found == null)
    {
      found = reverse.get(keyOrValue);
    }
    return found;
  }

  public synchronized void put(Object key, Object value)
  {
    remove(key);
    forward.put(key, value);
    reverse.put(value, key);
  }

  /**
   * Drops the pair in both directions, given either its key or its value.
   */
  public synchronized Object remove(Object keyOrValue)
  {
    Object value = forward.remove(keyOrValue);
    if (value != null)
    {
      reverse.remove(value);
      return value;
    }
    Object key = reverse.remove(keyOrValue);
    if (key != null)
    {
      forward.remove(key);
    }
    return key;
  }

  public synchronized boolean containsKey(Object key)
  {
    return forward.containsKey(key);
  }
}
