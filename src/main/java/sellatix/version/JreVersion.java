package sellatix.version;

public class JreVersion {
    // JVM string passed by Java
    private static final String jvm = System.getProperty("java.version");

    // Our CTC recommended version
    private static final String _RECOMMENDED_VERSION = "1.3.1";

    /**
     * Gets our recommend JRE version.
     */
    public static final JreVersion RECOMMENDED_VERSION = new JreVersion(
            _RECOMMENDED_VERSION);

    private static String _USER_VERSION;
    static {
        // Must run after jvm is set and before USER_VERSION below is built. If it moved later,
        // USER_VERSION would be built from a null string.
        if ((jvm == null) || (jvm.trim().length() == 0)) {
            _USER_VERSION = "";
        } else {
            // handle extra JVM extension
            if (jvm.indexOf('_') > 0) {
                // Drops the update suffix, so "1.3.1_02" becomes "1.3.1". A '_' at index 0 is left
                // in place.
                _USER_VERSION = jvm.substring(0, jvm.indexOf('_'));
            } else {
                _USER_VERSION = jvm;
            }
        }
    }

    /**
     * Gets the JRE version the user is running. Empty string if JVM version is
     * unknown.
     */
    public static final JreVersion USER_VERSION = new JreVersion(_USER_VERSION);

    // our version
    private String version;

    /**
     * Constructs a JreVersion object.
     */
    public JreVersion(String ver) {
        super();
        version = ver;
    }

    /**
     * Gets JRE version.
     *
     * @return JRE version string.
     */
    public String getVersion() {
        return version;
    }

    /**
     * version must be non-null here, and also in equals and toString.
     */
    public int hashCode() {
        int hash = 7;

        hash = (13 * hash) + version.hashCode();

        return hash;
    }

    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof JreVersion) {
            JreVersion rhs = (JreVersion) obj;
            result = this.getVersion().equals(rhs.getVersion());
        }

        return result;
    }

    public String toString() {
        return getVersion().toUpperCase();
    }
}
