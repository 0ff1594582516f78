/*
 * Builds the JSON body sent to register a node. It combines the node and application fingerprints,
 * the product name, a version string, the container home, a controller key and the node name. The
 * constructor only stores references. Except for the container home, controller key and name
 * getters, each getter reads through to a fingerprint when called, so both fingerprints must be
 * non-null before toJSONString or toString runs. toJSONString writes every value under a fixed key
 * together with the constant runtime language, then adds the ArmrInfo fields through the base
 * class. toString lists most of the same values for logging, led by the application fingerprint,
 * and RequestMessage supplies the bytes and media type.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONAware;
import com.obnonex.json.simple.JSONObject;

import obnonex.ArmrInfo;
import obnonex.Product;
import obnonex.controller.ApplicationFingerprint;

public final class RegisterNodeRequestMessage extends RequestMessage implements JSONAware {

    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final Product product;
    private final ArmrInfo armrInfo;
    private final String valvirelVersion;
    private final String containerHome;
    private final String controllerKey;
    private final String name;

    /**
     * No argument is checked here. A null product or fingerprint shows up later as a
     * NullPointerException in toJSONString or toString, while a null armrInfo is allowed because
     * the base helpers skip it.
     */
    public RegisterNodeRequestMessage(Product product, ArmrInfo armrInfo, String valvirelVersion,
                                      ApplicationFingerprint applicationFingerprint, NodeFingerprint nodeFingerprint,
                                      String containerHome, String controllerKey, String name) {
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.product = product;
        this.armrInfo = armrInfo;
        this.valvirelVersion = valvirelVersion;
        this.containerHome = containerHome;
        this.controllerKey = controllerKey;
        this.name = name;
    }

    public String getContainerHome() {
        return containerHome;
    }

    public String getControllerKey() {
        return controllerKey;
    }

    public String getName() {
        return name;
    }

    /**
     * Nothing is cached here; each fingerprint getter asks the fingerprint again whenever
     * serialization runs.
     */
    public String getFqdn() {
        return nodeFingerprint.getFqdn();
    }

    public String getOperatingSystemName() {
        return nodeFingerprint.getOperatingSystemName();
    }

    public String getOperatingSystemVersion() {
        return nodeFingerprint.getOperatingSystemVersion();
    }

    public String getArchitecture() {
        return nodeFingerprint.getArchitecture();
    }

    public String getJavaVmSpecificationVersion() {
        return nodeFingerprint.getJavaVmSpecificationVersion();
    }

    public String getJavaVmVersion() {
        return nodeFingerprint.getJavaVmVersion();
    }

    public String getJavaVmVendor() {
        return nodeFingerprint.getJavaVmVendor();
    }

    public String getHostJavaHome() {
        return nodeFingerprint.getHostJavaHome();
    }

    public String getHostJavaVersion() {
        return nodeFingerprint.getHostJavaVersion();
    }

    public String getObnonexHome() {
        return nodeFingerprint.getObnonexHome();
    }

    public String getAgentPath() {
        return nodeFingerprint.getAgentPath();
    }

    public String getApplicationPath() {
        return applicationFingerprint.getApplicationPath();
    }

    public String getApplicationArgs() {
        return applicationFingerprint.getApplicationArgs();
    }

    @Override
    public String toJSONString() {
        // The key set differs from RegisterNodeRequestMessageV1: here the host Java values go
        // under hostJavaHome and hostJavaVersion, and the three javaVm fields are included as
        // well.
        JSONObject json = new JSONObject();
        json.put("name", getName());
        json.put("agentPath", getAgentPath());
        json.put("applicationArgs", getApplicationArgs());
        json.put("applicationPath", getApplicationPath());
        json.put("architecture", getArchitecture());
        json.put("containerHome", this.containerHome);
        json.put("controllerKey", controllerKey);
        json.put("fqdn", getFqdn());
        json.put("hostJavaHome", getHostJavaHome());
        json.put("hostJavaVersion", getHostJavaVersion());
        json.put("javaVmSpecificationVersion", getJavaVmSpecificationVersion());
        json.put("javaVmVendor", getJavaVmVendor());
        json.put("javaVmVersion", getJavaVmVersion());
        json.put("operatingSystemName", getOperatingSystemName());
        json.put("operatingSystemVersion", getOperatingSystemVersion());
        json.put("obnonexHome", getObnonexHome());
        // The product is sent as its productName() value and the version as the stored version
        // string; a null product fails here.
        json.put(ProductFields.PRODUCT_JSON_KEY, product.productName());
        json.put(ProductFields.VERSION_JSON_KEY, valvirelVersion);
        json.put("runtimeLanguage", ProductFields.RUNTIME_LANGUAGE);
        // Added last, and only when armrInfo is non-null, as armrVersion and armrModels.
        writeArmrInfo(json, armrInfo);
        return json.toJSONString();
    }

    @Override
    public String toString() {
        // Unlike toJSONString, this does not print controllerKey, and it shows the application
        // path and arguments only through the fingerprint's own string form.
        StringBuilder result = new StringBuilder()
                .append(applicationFingerprint)
                .append(", name : ").append(getName())
                .append(", agentPath : ").append(getAgentPath())
                .append(", architecture : ").append(getArchitecture())
                .append(", containerHome : ").append(this.containerHome)
                .append(", fqdn : ").append(getFqdn())
                .append(", hostJavaHome : ").append(getHostJavaHome())
                .append(", hostJavaVersion : ").append(getHostJavaVersion())
                .append(", javaVmSpecificationVersion : ").append(getJavaVmSpecificationVersion())
                .append(", javaVmVendor : ").append(getJavaVmVendor())
                .append(", javaVmVersion : ").append(getJavaVmVersion())
                .append(", operatingSystemName : ").append(getOperatingSystemName())
                .append(", operatingSystemVersion : ").append(getOperatingSystemVersion())
                .append(", obnonexHome : ").append(getObnonexHome())
                .append(", ").append(ProductFields.PRODUCT_JSON_KEY).append(" : ").append(product.productName())
                .append(", ").append(ProductFields.VERSION_JSON_KEY).append(" : ").append(valvirelVersion)
                .append(", runtimeLanguage : ").append(ProductFields.RUNTIME_LANGUAGE);
        // Adds nothing when armrInfo is null, so the line then ends at the runtime language.
        appendArmrInfo(result, armrInfo);
        return result.toString();
    }
}
