package sellatix.launcher;

/**
 * Exception indicating that no Main-Class attribute can be found within
 * the manifest of a jar file.
 */
public class NoMainClassAttributeException extends Throwable
{
}
