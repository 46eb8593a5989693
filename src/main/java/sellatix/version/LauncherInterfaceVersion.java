/*
 * Publishes the Launcher layer's version as an InternalLayerVersion built from its jar build
 * information, and judges other interface versions against it by comparing sequence numbers. Each
 * comparison casts the other side's getVersion() result to InternalLayerVersion, so it fails with
 * ClassCastException for versions of any other type.
 */
package sellatix.version;

/**
 * This class provides access to published information for the Launcher layer.
 */
public class LauncherInterfaceVersion extends AbstractInterfaceVersion {
    /**
     * Must stay above version: field initializers run in textual order, and the
     * InternalLayerVersion constructor reads the Ngrp from this object.
     */
    IBuildInformation buildInformation = new LauncherBuildInformation(this);

    InternalLayerVersion version = new InternalLayerVersion(
            InternalLayerVersion.LAUNCHER, buildInformation);

    /**
     * Get internal layer version number.
     */
    public Object getVersion() {
        return version;
    }

    public IBuildInformation getBuildInformation() {
        return buildInformation;
    }

    public boolean isNewerThan(AbstractInterfaceVersion iv)
            throws InvalidScopeException {
        InternalLayerVersion llv = (InternalLayerVersion) iv.getVersion();

        return version.compareTo(llv) > 0;
    }

    public boolean isSameVersionAs(AbstractInterfaceVersion iv)
            throws InvalidScopeException {
        InternalLayerVersion llv = (InternalLayerVersion) iv.getVersion();

        return version.compareTo(llv) == 0;
    }

    public Compatibility getCompatibilityWith(AbstractInterfaceVersion iv) {
        InternalLayerVersion llv = (InternalLayerVersion) iv.getVersion();
        Compatibility result = Compatibility.UNKNOWN;
        // Only the orb, launcher, if and net layers get a verdict; any other name, such as ele,
        // stays UNKNOWN whatever its sequence.
        if (llv.isCoreJarFile()) {
            if (version.compareTo(llv) == 0) {
                result = Compatibility.COMPATIBLE;
            } else {
                result = Compatibility.INCOMPATIBLE;
            }
        }

        return result;
    }

    private static final class LauncherBuildInformation extends
            AbstractJarBuildInformation {
        private final LauncherInterfaceVersion owner;

        public LauncherBuildInformation(final LauncherInterfaceVersion owner) {
            super(LAUNCHER_MANIFEST);
            this.owner = owner;
        }
    }
}
