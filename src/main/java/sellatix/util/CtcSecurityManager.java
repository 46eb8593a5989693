package sellatix.util;

import java.security.Permission;

/**
 * The security manager the launcher applet installs: it lets the launcher download, write its
 * cache and start the CTC process.
 */
public class CtcSecurityManager extends SecurityManager
{
  public void checkPermission(Permission perm)
  {
  }

  public void checkPermission(Permission perm, Object context)
  {
  }
}
