/*
 * Builds the older form of the registration body from the same constructor inputs as
 * RegisterNodeRequestMessage, but with different JSON keys and fields. Host Java home and version
 * are sent as runtimeHome and runtimeVersion, and no javaVm values are sent. Every getter is
 * private, so the message's values can only be read through toJSONString and toString. Fingerprint
 * values are read again at each serialization, and the ArmrInfo fields come from RequestMessage
 * only when armrInfo is non-null.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONAware;
import com.obnonex.json.simple.JSONObject;

import obnonex.ArmrInfo;
import obnonex.Product;
import obnonex.controller.ApplicationFingerprint;

public final class RegisterNodeRequestMessageV1 extends RequestMessage implements JSONAware {

    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final Product product;
    private final ArmrInfo armrInfo;
    private final String valvirelVersion;
    private final String containerHome;
    private final String controllerKey;
    private final String name;

    /**
     * No argument is checked; null product or fingerprints fail only once the message is
     * serialized or printed.
     */
    public RegisterNodeRequestMessageV1(Product product, ArmrInfo armrInfo, String valvirelVersion,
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

    private String getFqdn() {
        return nodeFingerprint.getFqdn();
    }

    private String getOperatingSystemName() {
        return nodeFingerprint.getOperatingSystemName();
    }

    private String getOperatingSystemVersion() {
        return nodeFingerprint.getOperatingSystemVersion();
    }

    private String getArchitecture() {
        return nodeFingerprint.getArchitecture();
    }

    private String getHostJavaHome() {
        return nodeFingerprint.getHostJavaHome();
    }

    private String getHostJavaVersion() {
        return nodeFingerprint.getHostJavaVersion();
    }

    private String getObnonexHome() {
        return nodeFingerprint.getObnonexHome();
    }

    private String getAgentPath() {
        return nodeFingerprint.getAgentPath();
    }

    private String getApplicationPath() {
        return applicationFingerprint.getApplicationPath();
    }

    private String getApplicationArgs() {
        return applicationFingerprint.getApplicationArgs();
    }

    @Override
    public String toJSONString() {
        // The field set is smaller than in RegisterNodeRequestMessage, which also sends the javaVm
        // specification, vendor and version.
        JSONObject json = new JSONObject();
        json.put("agentPath", getAgentPath());
        json.put("applicationArgs", getApplicationArgs());
        json.put("applicationPath", getApplicationPath());
        json.put("architecture", getArchitecture());
        json.put("containerHome", this.containerHome);
        json.put("controllerKey", controllerKey);
        json.put("fqdn", getFqdn());
        json.put("name", name);
        json.put("operatingSystemName", getOperatingSystemName());
        json.put("operatingSystemVersion", getOperatingSystemVersion());
        // The same host values that RegisterNodeRequestMessage sends as hostJavaHome and
        // hostJavaVersion go out under these runtime keys.
        json.put("runtimeHome", getHostJavaHome());
        json.put("runtimeVersion", getHostJavaVersion());
        json.put("obnonexHome", getObnonexHome());
        // The product and version keys come from ProductFields, so they match the other
        // registration message.
        json.put(ProductFields.PRODUCT_JSON_KEY, product.productName());
        json.put(ProductFields.VERSION_JSON_KEY, valvirelVersion);
        json.put("runtimeLanguage", ProductFields.RUNTIME_LANGUAGE);
        writeArmrInfo(json, armrInfo);
        return json.toJSONString();
    }

    @Override
    public String toString() {
        // controllerKey is left out of this text even though toJSONString sends it.
        StringBuilder result = new StringBuilder()
                .append(applicationFingerprint)
                .append(", agentPath : ").append(getAgentPath())
                .append(", architecture : ").append(getArchitecture())
                .append(", containerHome : ").append(this.containerHome)
                .append(", fqdn : ").append(getFqdn())
                .append(", name : ").append(name)
                .append(", operatingSystemName : ").append(getOperatingSystemName())
                .append(", operatingSystemVersion : ").append(getOperatingSystemVersion())
                .append(", runtimeHome : ").append(getHostJavaHome())
                .append(", runtimeVersion : ").append(getHostJavaVersion())
                .append(", obnonexHome : ").append(getObnonexHome())
                .append(", ").append(ProductFields.PRODUCT_JSON_KEY).append(" : ").append(product.productName())
                .append(", ").append(ProductFields.VERSION_JSON_KEY).append(" : ").append(valvirelVersion)
                .append(", runtimeLanguage : ").append(ProductFields.RUNTIME_LANGUAGE);
        // Adds nothing when armrInfo is null.
        appendArmrInfo(result, armrInfo);
        return result.toString();
    }
}
