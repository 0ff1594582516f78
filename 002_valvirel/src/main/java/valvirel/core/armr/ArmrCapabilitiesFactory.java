package valvirel.core.armr;

import renlera.api.core.ArmrVersion;

import java.util.ArrayList;
import java.util.List;

public final class ArmrCapabilitiesFactory {

    private ArmrCapabilitiesFactory() {}

    // versions: {major, minor} pairs, null when the manifest gave none
    public static ArmrCapabilities from(int[][] versions) {
        List<ArmrVersion> supported = new ArrayList<>();
        if (versions != null) {
            for (int[] version : versions) {
                supported.add(new ArmrVersion(version[0], version[1]));
            }
        }
        return new ArmrCapabilities(supported);
    }
}
