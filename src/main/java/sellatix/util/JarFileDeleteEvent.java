/*
 * Carries the type, software version and NE type of a jar that has been deleted, together with its
 * file, to observers of the event bus. The tests compare getJarType with a jar file name such as
 * "DEL.jar", and CmsClassLoader.isMyJar matches an event to its loader.
 */
package sellatix.util;

import java.io.File;

/**
 * Event notified on the EventBus (source "JAR_DELETED") when a jar in use has been deleted.
 */
public class JarFileDeleteEvent
{
  private final String jarType;
  private final String version;
  private final String neType;
  private final File jarFile;

  public JarFileDeleteEvent(String jarType, String version, String neType, File jarFile)
  {
    this.jarType = jarType;
    this.version = version;
    this.neType = neType;
    this.jarFile = jarFile;
  }

  public String getJarType()
  {
    return jarType;
  }

  public String getVersion()
  {
    return version;
  }

  public String getNeType()
  {
    return neType;
  }

  public File getJarFile()
  {
    return jarFile;
  }

  public String toString()
  {
    return "JarFileDeleteEvent " + jarType + " " + version + " " + neType + " " + jarFile;
  }
}
