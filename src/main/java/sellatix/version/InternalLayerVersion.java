package sellatix.version;

import sellatix.util.ComparisonUtil;
import sellatix.util.KDebug;

/**
 * Objects of this class act as versions for internal layers of the same
 * product. They are comparable only to other InternalLayerVersion objects.
 */
public class InternalLayerVersion implements Comparable {
    // sequence value when no version is available
    public static final int UNAVAILABLE = -1;

    // internal jar file layer versions
    public static final int MMX = 330;
    public static final int HAWK = 400;
    public static final int EURO = 410;
    public static final int LIRA = 412;
    public static final int BLUESTEEL = 430;
    public static final int CHIEF = 450;
    public static final int PATRIOT = 460;

    // names of CTC JAR files
    public static final String IF = "if";
    public static final String NET = "net";
    public static final String ELE = "ele";
    public static final String ORB = "orb";
    public static final String LAUNCHER = "launcher";
    public static final String COMPAT = "compat";
    public static final String NE = "ne";

    /**
     * db must be initialized before EURO_OBJ below, because the constructor calls printData, which
     * reads db. If this declaration moved after EURO_OBJ, db would still be null during that
     * construction.
     */
    private static final KDebug db = new KDebug(
            "InternalLayerVersion");

    // Unnamed layer object at the EURO version
    public static final InternalLayerVersion EURO_OBJ = new InternalLayerVersion(
            "", EURO);

    /**
     * Layer name, normally one of the names defined above.
     */
    private String name;

    /**
     * Version number.
     */
    private int sequence;

    /**
     * Constructor taking the name and sequence of this layer.
     *
     * @param name
     *            Name of layer. Can't be null.
     * @param seq
     *            Sequence value.
     */
    public InternalLayerVersion(String name, int seq) {
        // Only the name is checked here. seq is stored exactly as given, including negative values
        // and values above 999900, so new InternalLayerVersion("ele", 460) holds 460.
        super();
        if (name == null) {
            throw new IllegalArgumentException("Layer name cannot be null.");
        }

        // the scaled and clamped value is computed but not stored
        int sequence = seq;
        if ((sequence < 10000) && (sequence > -1)) {
            sequence *= 100;
        }
        if (sequence > 999900) {
            sequence = 999900;
        }

        this.name = name;
        this.sequence = seq;

        printData();
    }

    /**
     * Used to pass along the name of a layer before a version number is
     * assigned to it. Use only for temporary storage, since there is no
     * setSequence() method.
     *
     * @param layerName
     *            Name of layer.
     */
    public InternalLayerVersion(String layerName) {
        // Unlike the two-argument constructor, this one does not check the name for null. A null
        // name later fails with NullPointerException in hashCode, equals, isCoreJarFile and
        // toString.
        super();
        name = layerName;
        sequence = InternalLayerVersion.UNAVAILABLE;

        printData();
    }

    /**
     * Constructor to load this object with the contents of an IBuildInformation
     * object.
     *
     * @param layerName
     *            Name of layer.
     * @param buildVal
     *            Build information structure.
     */
    public InternalLayerVersion(final String layerName,
            final IBuildInformation buildVal) {
        super();
        // capture Ngrp
        Ngrp val = buildVal.getNgrp();
        // buildVal and its Ngrp must be non-null, or the calls below throw NullPointerException. A
        // null major or maintenance number is appended as the text "null".
        StringBuffer lv = new StringBuffer();
        lv.append(val.getMajorReleaseNumber());
        lv.append(val.getMaintenanceReleaseNumber());

        // drop the third character of the combined version
        final String str = lv.toString();
        // Example: major "4" and maintenance "6.0" join to "46.0", which becomes "460". The joined
        // string needs at least three characters, or substring(3) throws
        // StringIndexOutOfBoundsException.
        lv.delete(0, str.length());
        lv.append(str.substring(0, 2));
        lv.append(str.substring(3));

        final Comparable c = ComparableFactory.createComparable(layerName,
                VersionFormatEnum.INTERNAL, lv.toString());
        if (c instanceof InternalLayerVersion) {
            final InternalLayerVersion ilv = (InternalLayerVersion) c;
            copyState(ilv);
        } else {
            throw new IllegalStateException(
                    "this implementation of ILV requires the Comparable be an "
                            + "instanceof InternalLayerVersion, not: "
                            + c.getClass().getName());
        }
    }

    /**
     * Constructor to copy the state of another InternalLayerVersion.
     *
     * @param c
     *            Must be an InternalLayerVersion.
     */
    public InternalLayerVersion(final Comparable c) {
        // A null argument ends in NullPointerException from c.getClass(), not in
        // IllegalStateException.
        super();

        if (c instanceof InternalLayerVersion) {
            final InternalLayerVersion ilv = (InternalLayerVersion) c;
            copyState(ilv);
        } else {
            throw new IllegalStateException(
                    "this implementation of ILV requires the Comparable be an "
                            + "instanceof InternalLayerVersion, not: "
                            + c.getClass().getName());
        }
    }

    /**
     * Used by both copying constructors. It copies the name without a null check and the sequence
     * without scaling.
     */
    private void copyState(InternalLayerVersion anIlv) {
        name = anIlv.name;
        sequence = anIlv.sequence;

        printData();
    }

    /**
     * Orders by sequence alone and ignores the layer name, so "ele" and "net" at the same sequence
     * compare as 0. A null argument throws NullPointerException and any other type throws
     * IllegalStateException.
     */
    public int compareTo(Object o) {
        int result = -1;
        if (o instanceof InternalLayerVersion) {
            InternalLayerVersion rhs = (InternalLayerVersion) o;
            result = ComparisonUtil.compare(sequence, rhs.sequence);
            if (db.on()) {
                db.println("ILV: this.sequence=" + sequence + "  rhs.sequence="
                        + rhs.sequence + "  comparison=" + result);
            }
        } else {
            throw new IllegalStateException(
                    "this implementation of ILV requires the Comparable be an "
                            + "instanceof InternalLayerVersion, not: "
                            + o.getClass().getName());
        }
        return result;
    }

    /**
     * Get layer name.
     */
    public String getLayerName() {
        return name;
    }

    /**
     * Get layer version.
     */
    public int getLayerVersion() {
        return sequence;
    }

    public Comparable getLayerComparable() {
        return this;
    }

    /**
     * Uses the same two fields as equals, so equal objects hash alike.
     */
    public int hashCode() {
        int hash = 7;
        hash = (13 * hash) + name.hashCode();
        hash = (13 * hash) + sequence;
        return hash;
    }

    /**
     * Equal only when the names match exactly, case included, and compareTo returns 0. A compareTo
     * result of 0 alone does not make two objects equal.
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof InternalLayerVersion) {
            InternalLayerVersion other = (InternalLayerVersion) obj;
            result = this.getLayerName().equals(other.getLayerName())
                    && (this.getLayerComparable().compareTo(other
                            .getLayerComparable()) == 0);
        }
        return result;
    }

    /**
     * True only for the orb, launcher, if and net layers. ele, compat, ne and any other name give
     * false, and matching is case-sensitive.
     */
    public boolean isCoreJarFile() {
        boolean result = false;
        if (name.equals(InternalLayerVersion.ORB)
                || name.equals(InternalLayerVersion.LAUNCHER)
                || name.equals(InternalLayerVersion.IF)
                || name.equals(InternalLayerVersion.NET)) {
            result = true;
        }
        return result;
    }

    /**
     * Example: name "launcher" with sequence 460 gives "LAUNCHER.v.460".
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(getLayerName().toUpperCase());
        result.append(".v.");
        result.append(getLayerVersion());
        return result.toString();
    }

    private void printData() {
        if (db.on()) {
            db.println("ILV: name=" + name + "  sequence=" + sequence);
        }
    }
}
