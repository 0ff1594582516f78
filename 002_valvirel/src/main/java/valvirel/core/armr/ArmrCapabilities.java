package valvirel.core.armr;

import renlera.api.core.ArmrVersion;

import java.util.List;

/**
 * The ARMR language levels of this agent (core.jar manifest ARMR-Versions).
 */
public final class ArmrCapabilities {
    private final List<ArmrVersion> supportedVersions;

    ArmrCapabilities(List<ArmrVersion> supportedVersions) {
        this.supportedVersions = supportedVersions;
    }

    public ArmrVersion getLatestSupportedVersion() {
        ArmrVersion latest = null;
        for (ArmrVersion version : supportedVersions) {
            if (latest == null || version.getMajor() > latest.getMajor()
                    || (version.getMajor() == latest.getMajor() && version.getMinor() > latest.getMinor())) {
                latest = version;
            }
        }
        return latest;
    }

    // a mod requiring x.y runs on an agent supporting x.z with z >= y
    public boolean isSupportedVersion(ArmrVersion required) {
        for (ArmrVersion version : supportedVersions) {
            if (version.getMajor() == required.getMajor() && version.getMinor() >= required.getMinor()) {
                return true;
            }
        }
        return false;
    }
}
