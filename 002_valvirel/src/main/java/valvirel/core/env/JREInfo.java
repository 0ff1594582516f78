package valvirel.core.env;

/** The Java runtime the agent runs in: version and VM family. */
public final class JREInfo {

    private static final JREInfo HOST_INFO = new JREInfo(
            System.getProperty("java.specification.version"),
            System.getProperty("java.class.version"),
            System.getProperty("java.vm.name"),
            System.getProperty("java.vm.vendor"));

    private final int featureVersion;
    private final int majorClassVersion;
    private final String vmName;
    private final String vmVendor;

    public static JREInfo getHostInfo() {
        return HOST_INFO;
    }

    private JREInfo(String specificationVersion, String classVersion, String vmName, String vmVendor) {
        // "1.8" before Java 9, "9", "17", ... after
        String version = specificationVersion.startsWith("1.") ? specificationVersion.substring(2) : specificationVersion;
        this.featureVersion = Integer.parseInt(version);
        this.majorClassVersion = Integer.parseInt(classVersion.substring(0, classVersion.indexOf('.')));
        this.vmName = String.valueOf(vmName);
        this.vmVendor = String.valueOf(vmVendor);
    }

    public boolean isJava9Plus() {
        return featureVersion >= 9;
    }

    public boolean isJava17() {
        return featureVersion == 17;
    }

    public boolean isJava22Plus() {
        return featureVersion >= 22;
    }

    public int getMajorClassVersion() {
        return majorClassVersion;
    }

    /** Oracle's HotSpot VM ("Java HotSpot(TM) ... VM") */
    public boolean isOracle() {
        return vmName.contains("HotSpot");
    }

    /** HotSpot built from OpenJDK ("OpenJDK 64-Bit Server VM"), whatever the vendor */
    public boolean isOpenJDK() {
        return vmName.startsWith("OpenJDK");
    }

    /** IBM J9 and Eclipse OpenJ9 */
    public boolean isIBM() {
        return vmName.contains("J9") || vmVendor.contains("IBM");
    }
}
