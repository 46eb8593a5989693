/*
 * Represents version formats as shared constant objects, each wrapping an int code; from_int maps
 * a code back to its constant, and VersionFormatFactory switches on value() to choose a parser.
 */
package sellatix.version;

/**
 * Defines the set of enum constants that represent the different formats that
 * the version objects can come in.
 */

public final class VersionFormatEnum {
    /**
     * Because the class is final and this constructor protected, only same-package code can make
     * more instances, and from_int never returns those.
     */
    protected VersionFormatEnum(int i) {
        value = i;
    }

    public int value() {
        return value;
    }

    /**
     * For example, from_int(5) returns DOTTED, while 6 or -1 throws VersionFormatException.
     */
    public static VersionFormatEnum from_int(int i)
            throws VersionFormatException {
        switch (i) {
        case _INTERNAL:
            return INTERNAL;
        case _NE:
            return NE;
        case _ELEJAR:
            return ELEJAR;
        case _ELEJAR_CACHING_PROPERTY:
            return ELEJAR_CACHING_PROPERTY;
        case _ELE_MULTI_CLASSPATH_PROPERTY:
            return ELE_MULTI_CLASSPATH_PROPERTY;
        case _DOTTED:
            return DOTTED;
        default:
            throw new VersionFormatException();
        }
    }

    /**
     * These codes are switch case labels here and in VersionFormatFactory, so each must stay
     * distinct.
     */
    public static final int _INTERNAL = 0;
    public static final int _NE = 1;
    public static final int _ELEJAR = 2;
    public static final int _ELEJAR_CACHING_PROPERTY = 3;
    public static final int _ELE_MULTI_CLASSPATH_PROPERTY = 4;
    public static final int _DOTTED = 5;

    public static final VersionFormatEnum INTERNAL = new VersionFormatEnum(
            _INTERNAL);
    public static final VersionFormatEnum NE = new VersionFormatEnum(_NE);
    public static final VersionFormatEnum ELEJAR = new VersionFormatEnum(
            _ELEJAR);
    public static final VersionFormatEnum ELEJAR_CACHING_PROPERTY = new VersionFormatEnum(
            _ELEJAR_CACHING_PROPERTY);
    public static final VersionFormatEnum ELE_MULTI_CLASSPATH_PROPERTY = new VersionFormatEnum(
            _ELE_MULTI_CLASSPATH_PROPERTY);
    public static final VersionFormatEnum DOTTED = new VersionFormatEnum(
            _DOTTED);

    private int value;
}
