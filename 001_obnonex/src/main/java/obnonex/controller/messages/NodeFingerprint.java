package obnonex.controller.messages;

/**
 * Identifies the host, the Java runtime and the agent installation of this node.
 */
public final class NodeFingerprint {
    private final String fqdn;
    private final String obnonexHome;
    private final String agentPath;

    public NodeFingerprint(String fqdn, String obnonexHome, String agentPath) {
        this.fqdn = fqdn;
        this.obnonexHome = obnonexHome;
        this.agentPath = agentPath;
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getOperatingSystemName() {
        return System.getProperty("os.name");
    }

    public String getOperatingSystemVersion() {
        return System.getProperty("os.version");
    }

    public String getArchitecture() {
        return System.getProperty("os.arch");
    }

    public String getJavaVmSpecificationVersion() {
        return System.getProperty("java.vm.specification.version");
    }

    public String getJavaVmVersion() {
        return System.getProperty("java.vm.version");
    }

    public String getJavaVmVendor() {
        return System.getProperty("java.vm.vendor");
    }

    public String getHostJavaHome() {
        return System.getProperty("java.home");
    }

    public String getHostJavaVersion() {
        return System.getProperty("java.version");
    }

    public String getObnonexHome() {
        return obnonexHome;
    }

    public String getAgentPath() {
        return agentPath;
    }
}
