package obnonex;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for ArmR information shared between different products/modes of
 * operation.
 */
public final class ArmrInfo {

    public static final String[] ALL_ARMR_RULE_TYPES = new String[] { "dns",
            "filesystem", "http", "library", "marshal", "patch", "process",
            "sanitization", "socket", "sql" };

    /**
     * Factory method for creating an armr info object.
     *
     * @param models
     *            the models supported
     * @param versions
     *            the versions supported
     * @return the ArmrInfo object
     */
    public static ArmrInfo make(final String[] models,
            final int[][] versions) {
        return new ArmrInfo(models, versions);
    }

    /**
     * Static factory method for creating an ArmrInfo object.
     *
     * @param models
     *            the support models included in resulting ArmrInfo object
     * @param originalVersions
     *            the armr versions included in resulting ArmrInfo object
     */
    public static ArmrInfo make(final String[] models,
            final int[][] originalVersions, final int[] maxArmrVersion) {

        // Keeps the input order. The int[] elements added here are the same instances as in
        // originalVersions, not copies.
        final List<int[]> versions = new ArrayList<int[]>();
        for (final int[] version : originalVersions) {
            if (isBelowOrAtLimit(version, maxArmrVersion)) {
                versions.add(version);
            }
        }
        // The empty array only supplies the element type. toArray allocates a correctly sized
        // result, which is empty if no version passes.
        return make(models, versions.toArray(new int[][] {}));
    }

    /**
     * The ArmR models supported by or referenced in rules by this object.
     */
    private final String[] models;

    /**
     * The ArmR versions supported by this object. Each element is an integer
     * array of at least two values (major and minor number).
     */
    private final int[][] versions;

    /**
     * Construct an ArmrInfo object.
     *
     * @param models
     *            the models being referenced in the rules
     * @param versions
     *            the armr versions.
     */
    private ArmrInfo(final String[] models, final int[][] versions) {
        // Both arrays are stored as given, so any later change to them shows through getModels and
        // getVersions.
        this.models = models;
        this.versions = versions;
    }

    /**
     * @return the {@link #models} field, the list of armr models referenced by
     *         the security rules
     */
    public String[] getModels() {
        return models;
    }

    /**
     * @return the {@link #versions} field, the ArmR versions supported
     */
    public int[][] getVersions() {
        return versions;
    }

    /**
     * Return a textual representation of the versions, e.g. "1.0,1.5".
     *
     * @return the string
     */
    public static String toString(final int[][] versions) {
        final StringBuilder result = new StringBuilder();
        String separator = "";
        for (final int[] version : versions) {
            // Reads only elements 0 and 1, so a version with fewer than two elements throws
            // ArrayIndexOutOfBoundsException. {{1,0},{1,5}} gives "1.0,1.5", and an empty array
            // gives "".
            result.append(separator).append(version[0]).append('.')
                .append(version[1]);
            separator = ",";
        }
        return result.toString();
    }

    /**
     * Compares the major number, then the minor number, and ignores any further elements. A null
     * limit accepts every version. With limit {2,3}, the versions {1,9} and {2,3} pass, while
     * {2,4} and {3,0} fail.
     */
    private static boolean isBelowOrAtLimit(final int[] version,
            final int[] versionLimit) {
        if (versionLimit == null) {
            return true;
        }

        if (version[0] < versionLimit[0]) {
            return true;
        }

        if (version[0] == versionLimit[0] && version[1] <= versionLimit[1]) {
            return true;
        }

        return false;
    }

}
