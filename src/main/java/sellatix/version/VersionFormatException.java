package sellatix.version;

/**
 * Thrown for a version format code that names no VersionFormatEnum.
 */
public class VersionFormatException extends Exception {
    public VersionFormatException() {
    }
}
