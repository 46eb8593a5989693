package sellatix.version;

/**
 * Objects of this class store the release portion of the version of the CTC
 * product, in both an external customer visible format and an internal
 * developer visible format.
 */

public final class Ngrp {
    // Fields
    // External and internal fields
    private String majorReleaseNumber = null;
    private String maintenanceReleaseNumber = null;
    private String interimVersionNumber = null;
    private String majorRebuildDesignator = null;
    private String technologyReleaseDesignator = null;
    private String rebuildDesignator = null;

    /**
     * Constructor.
     *
     * @param majorReleaseNumber
     *            Major release number.
     * @param maintenanceReleaseNumber
     *            Maintenance release number.
     * @param interimVersionNumber
     *            Interim version number.
     * @param majorRebuildDesignator
     *            Major rebuild designator.
     * @param technologyReleaseDesignator
     *            Technology release number.
     * @param rebuildDesignator
     *            Rebuild designator.
     */
    public Ngrp(String majorReleaseNumber, String maintenanceReleaseNumber,
            String interimVersionNumber, String majorRebuildDesignator,
            String technologyReleaseDesignator, String rebuildDesignator) {
        // Stores the arguments as given, and any of them may be null. The class has no setters, so
        // the fields never change after construction.
        this.majorReleaseNumber = majorReleaseNumber;
        this.maintenanceReleaseNumber = maintenanceReleaseNumber;
        this.interimVersionNumber = interimVersionNumber;
        this.majorRebuildDesignator = majorRebuildDesignator;
        this.technologyReleaseDesignator = technologyReleaseDesignator;
        this.rebuildDesignator = rebuildDesignator;
    }

    /**
     * Gets version of the product in the external customer visible format.
     *
     * @return External customer visible format version.
     */
    public String getExternalCustomerVisibleFormat() {
        // Builds major(maintenance[.interim][majorRebuild])[technology][rebuild] and leaves out
        // null optional parts. Example: ("4", "6", "2", "a", null, null) gives "4(6.2a)", and
        // major and maintenance alone give "4(6)". A null major or maintenance number is written
        // as "null".
        StringBuffer version = new StringBuffer();
        version.append(majorReleaseNumber);
        version.append("(");
        version.append(maintenanceReleaseNumber);
        if (interimVersionNumber != null) {
            version.append("." + interimVersionNumber);
        }
        if (majorRebuildDesignator != null) {
            version.append(majorRebuildDesignator);
        }
        version.append(")");
        if (technologyReleaseDesignator != null) {
            version.append(technologyReleaseDesignator);
        }
        if (rebuildDesignator != null) {
            version.append(rebuildDesignator);
        }
        return version.toString();
    }

    /**
     * Gets version of the product in the internal development visible format.
     *
     * @return Internal development visible format version.
     */
    public String getInternalDeveloperVisibleFormat() {
        // Currently produces the same text as the external format.
        return getExternalCustomerVisibleFormat();
    }

    /**
     * Gets the default string representation.
     *
     * @return String with version in external customer visible format.
     */
    public String toString() {
        return getExternalCustomerVisibleFormat();
    }

    /**
     * Returns major release number.
     *
     * @return Major release number.
     */
    public String getMajorReleaseNumber() {
        // InternalLayerVersion reads only this field and the maintenance number to derive a layer
        // version.
        return majorReleaseNumber;
    }

    /**
     * Returns maintenance release number.
     *
     * @return String maintenance release number.
     */
    public String getMaintenanceReleaseNumber() {
        return maintenanceReleaseNumber;
    }

    public String getInterimVersionNumber() {
        return interimVersionNumber;
    }

    /**
     * Returns major rebuild designator.
     *
     * @return major rebuild designator.
     */
    public String getMajorRebuildDesignator() {
        return majorRebuildDesignator;
    }

    /**
     * Returns technology release designator.
     *
     * @return technology release designator.
     */
    public String getTechnologyReleaseDesignator() {
        return technologyReleaseDesignator;
    }

    /**
     * Returns rebuild designator.
     *
     * @return rebuild designator.
     */
    public String getRebuildDesignator() {
        return rebuildDesignator;
    }

    /**
     * A null field counts as 0, so a partly filled object can still be hashed. It uses the same
     * six fields as equals, which keeps the two consistent.
     */
    public int hashCode() {
        int hash = 13;

        hash = hash * 17 + (majorReleaseNumber == null ? 0 : majorReleaseNumber.hashCode());
        hash = hash * 17 + (maintenanceReleaseNumber == null ? 0 : maintenanceReleaseNumber.hashCode());
        hash = hash * 17 + (interimVersionNumber == null ? 0 : interimVersionNumber.hashCode());
        hash = hash * 17 + (majorRebuildDesignator == null ? 0 : majorRebuildDesignator.hashCode());
        hash = hash * 17 + (technologyReleaseDesignator == null ? 0 : technologyReleaseDesignator.hashCode());
        hash = hash * 17 + (rebuildDesignator == null ? 0 : rebuildDesignator.hashCode());

        return hash;
    }

    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Ngrp) {
            Ngrp ngrp = (Ngrp) obj;
            // Compares field by field. Two nulls match, and a null never matches a non-null value.
            result = (majorReleaseNumber == null ? majorReleaseNumber == ngrp.getMajorReleaseNumber()
                    : majorReleaseNumber.equals(ngrp.getMajorReleaseNumber()))
                    && (maintenanceReleaseNumber == null ? maintenanceReleaseNumber == ngrp.getMaintenanceReleaseNumber()
                            : maintenanceReleaseNumber.equals(ngrp.getMaintenanceReleaseNumber()))
                    && (interimVersionNumber == null ? interimVersionNumber == ngrp.getInterimVersionNumber()
                            : interimVersionNumber.equals(ngrp.getInterimVersionNumber()))
                    && (majorRebuildDesignator == null ? majorRebuildDesignator == ngrp.getMajorRebuildDesignator()
                            : majorRebuildDesignator.equals(ngrp.getMajorRebuildDesignator()))
                    && (technologyReleaseDesignator == null
                            ? technologyReleaseDesignator == ngrp.getTechnologyReleaseDesignator()
                            : technologyReleaseDesignator.equals(ngrp.getTechnologyReleaseDesignator()))
                    && (rebuildDesignator == null ? rebuildDesignator == ngrp.getRebuildDesignator()
                            : rebuildDesignator.equals(ngrp.getRebuildDesignator()));
        }
        return result;
    }
}
