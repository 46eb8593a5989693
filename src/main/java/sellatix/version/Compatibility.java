/*
 * Typesafe enumeration of five compatibility outcomes. Since the constructor is private and only
 * the five constants call it, these are the only instances, so == compares them and toString gives
 * the constant's name.
 */
package sellatix.version;

/**
 * The typesafe constants for how compatible two interface versions are. Compare with ==.
 */
public final class Compatibility {
    private Compatibility(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public static final Compatibility UNKNOWN = new Compatibility("UNKNOWN");
    public static final Compatibility COMPATIBLE = new Compatibility("COMPATIBLE");
    public static final Compatibility INCOMPATIBLE = new Compatibility("INCOMPATIBLE");
    public static final Compatibility FORCE_COMPATIBLE = new Compatibility("FORCE_COMPATIBLE");
    public static final Compatibility FORCE_INCOMPATIBLE = new Compatibility("FORCE_INCOMPATIBLE");

    private final String name;
}
