package sellatix.util;

/**
 * Implemented by a KDebug that has diagnostics to dump on the "dumpDiag" command.
 */
public interface IDebugDiag
{
  public void dumpDiag();
}
