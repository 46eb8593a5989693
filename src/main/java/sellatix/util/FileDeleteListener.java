package sellatix.util;

import java.io.File;

/**
 * Is told by the FileDeleteMonitor when a watched file has been deleted.
 */
public interface FileDeleteListener
{
  public void fileDeleted(File f);
}
