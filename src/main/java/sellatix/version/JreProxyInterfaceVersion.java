package sellatix.version;

import sellatix.util.KDebug;

import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * Answers version queries for the JRE by comparing version strings. The current version is kept in
 * a static field, so setVersion changes it for every instance and for the debug output.
 */
public class JreProxyInterfaceVersion extends AbstractInterfaceVersion {
    // our current recommended JRE version
    private static JreVersion jre = JreVersion.RECOMMENDED_VERSION;

    /**
     * Keep our JRE versions sorted by version string.
     */
    private static Set supportedVersions = new TreeSet(new Comparator() {

        // This is plain string order, not numeric order, so "1.10" sorts before "1.3.1". The
        // TreeSet also uses this comparator for contains, so membership depends only on equal
        // version strings. A null version throws NullPointerException.
        public int compare(Object o, Object o2) {
            JreVersion vo = (JreVersion) o;
            JreVersion vo2 = (JreVersion) o2;

            return vo.getVersion().compareTo(vo2.getVersion());
        }
    });

    private static JreProxyInterfaceVersionDebug db = new JreProxyInterfaceVersionDebug(
            "JreProxyInterfaceVersion");

    static {
        supportedVersions.add(JreVersion.RECOMMENDED_VERSION);
    }

    /**
     * @return The supported JRE versions for the CTC application.
     */
    public static Set getSupportedVersions() {
        // Returns the live static set, so anything added through it changes what
        // getCompatibilityWith accepts.
        return supportedVersions;
    }

    /**
     * Gets the CTC recommended JRE version as a <code>JreVersion</code>.
     *
     * @return The CTC JRE recommended version.
     */
    public Object getVersion() {
        return jre;
    }

    public void setVersion(JreVersion ver) {
        jre = ver;
    }

    /**
     * Gets build information.
     *
     * @return IBuildInformation.
     * @see sellatix.version.IBuildInformation
     */
    public IBuildInformation getBuildInformation() {
        return new JreProxyBuildInformation();
    }

    /**
     * Checks whether the current JRE version is newer than the given one.
     *
     * @return true if the current JRE version sorts after the given one
     */
    public boolean isNewerThan(AbstractInterfaceVersion iv)
            throws InvalidScopeException {
        // iv must hold a JreVersion, or a ClassCastException is thrown. The comparison is lexical,
        // so "1.4" counts as newer than "1.3.1".
        JreVersion otherJre = (JreVersion) iv.getVersion();

        return jre.getVersion().compareTo(otherJre.getVersion()) > 0;
    }

    /**
     * Checks whether the given JRE version equals the current one.
     *
     * @return true if both version strings are equal
     */
    public boolean isSameVersionAs(AbstractInterfaceVersion iv)
            throws InvalidScopeException {
        JreVersion otherJre = (JreVersion) iv.getVersion();

        return jre.getVersion().equals(otherJre.getVersion());
    }

    /**
     * Gives COMPATIBLE for a supported version and UNKNOWN otherwise. It never returns
     * INCOMPATIBLE.
     */
    public Compatibility getCompatibilityWith(AbstractInterfaceVersion iv) {
        Compatibility compat = Compatibility.UNKNOWN;
        JreVersion otherJre = (JreVersion) iv.getVersion();

        if (supportedVersions.contains(otherJre)) {
            compat = Compatibility.COMPATIBLE;
        }

        return compat;
    }

    /**
     * Inner class for debug facility specific to a Jre version.
     */
    public static class JreProxyInterfaceVersionDebug extends KDebug {
        /**
         * Class constructor.
         *
         * @param name
         *            Name of this debug object.
         */
        public JreProxyInterfaceVersionDebug(String name) {
            super(name);
        }

        public final void getRecommendedVersion() {
            println("CTC JRE recommended version: " + jre);
        }

        public final void getSupportedVersions() {
            println("Supported JRE versions: " + supportedVersions);
        }

        public void dispose() {
            // Call base class dispose() method.
            super.dispose();
        }
    }

    /**
     * Class that provides build information for this JRE proxy interface.
     */
    private class JreProxyBuildInformation implements IBuildInformation {
        public String getSourceType() {
            return null;
        }

        public long getTimeStamp() {
            return Long.MIN_VALUE;
        }

        public Date getDate() {
            return null;
        }

        public String getBranchPath() {
            return null;
        }

        /**
         * Every value here is absent. Because the Ngrp is null, this object cannot be passed to
         * the InternalLayerVersion constructor that reads one.
         */
        public Ngrp getNgrp() {
            return null;
        }
    }
}
