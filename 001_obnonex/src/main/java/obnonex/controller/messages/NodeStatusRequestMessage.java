package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

import obnonex.ArmrInfo;
import obnonex.Product;
import obnonex.controller.ApplicationFingerprint;
import obnonex.controller.ControllerApi;
import obnonex.events.EventBufferUsage;

/**
 * The node status sent to the controller at every poll; the fingerprints only in the requested formats.
 */
public final class NodeStatusRequestMessage extends RequestMessage {
    static final String JVC_RULES_MD5_JSON_KEY = "jvcRulesMd5";

    private final ControllerApi controllerApi;
    private final NodeStatusRequestMessageFormat format;
    private final Product product;
    private final ArmrInfo armrInfo;
    private final String valvirelVersion;
    private final ApplicationFingerprint applicationFingerprint;
    private final NodeFingerprint nodeFingerprint;
    private final EventBufferUsage eventBufferUsage;
    private final EventWriteStatus eventWriteStatus;
    private String jvcRulesMd5;
    private String apiDiscoveryStatus;
    private Long apiDiscoveryTimestamp;

    private NodeStatusRequestMessage(ControllerApi controllerApi, NodeStatusRequestMessageFormat format, Product product,
                                     ArmrInfo armrInfo, String valvirelVersion,
                                     ApplicationFingerprint applicationFingerprint, NodeFingerprint nodeFingerprint,
                                     EventBufferUsage eventBufferUsage, EventWriteStatus eventWriteStatus) {
        this.controllerApi = controllerApi;
        this.format = format;
        this.product = product;
        this.armrInfo = armrInfo;
        this.valvirelVersion = valvirelVersion;
        this.applicationFingerprint = applicationFingerprint;
        this.nodeFingerprint = nodeFingerprint;
        this.eventBufferUsage = eventBufferUsage;
        this.eventWriteStatus = eventWriteStatus;
    }

    public static NodeStatusRequestMessage create(ControllerApi controllerApi, NodeStatusRequestMessageFormat format,
                                                  Product product, ArmrInfo armrInfo, String valvirelVersion,
                                                  ApplicationFingerprint applicationFingerprint,
                                                  NodeFingerprint nodeFingerprint, EventBufferUsage eventBufferUsage,
                                                  EventWriteStatus eventWriteStatus) {
        return new NodeStatusRequestMessage(controllerApi, format, product, armrInfo, valvirelVersion,
                                            applicationFingerprint, nodeFingerprint, eventBufferUsage, eventWriteStatus);
    }

    public void setJvcRulesMd5(String jvcRulesMd5) {
        this.jvcRulesMd5 = jvcRulesMd5;
    }

    public void setApiDiscoveryStatus(String apiDiscoveryStatus) {
        this.apiDiscoveryStatus = apiDiscoveryStatus;
    }

    public void setApiDiscoveryTimestamp(long apiDiscoveryTimestamp) {
        this.apiDiscoveryTimestamp = apiDiscoveryTimestamp;
    }

    @Override
    public String toJSONString() {
        JSONObject json = new JSONObject();
        json.put(ProductFields.PRODUCT_JSON_KEY, product.productName());
        json.put(ProductFields.VERSION_JSON_KEY, valvirelVersion);
        json.put("runtimeLanguage", ProductFields.RUNTIME_LANGUAGE);
        writeArmrInfo(json, armrInfo);
        json.put("eventBufferSize", eventBufferUsage.getEventBufferSize());
        json.put("eventBufferMaxSize", eventBufferUsage.getMaxBufferSize());
        json.put("eventBufferLastFlushTimestamp", eventBufferUsage.getEventBufferLastFlushTimestamp());
        json.put("lastEventWriteStatus", eventWriteStatus.name());
        if (jvcRulesMd5 != null) {
            json.put(JVC_RULES_MD5_JSON_KEY, jvcRulesMd5);
        }
        if (apiDiscoveryStatus != null) {
            json.put("apiDiscoveryStatus", apiDiscoveryStatus);
        }
        if (apiDiscoveryTimestamp != null) {
            json.put("apiDiscoveryTimestamp", apiDiscoveryTimestamp);
        }
        if (format == NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT) {
            writeNodeFingerprint(json);
        } else if (format == NodeStatusRequestMessageFormat.WITH_CONTAINER_FINGERPRINT) {
            json.put("applicationPath", applicationFingerprint.getApplicationPath());
            json.put("applicationArgs", applicationFingerprint.getApplicationArgs());
        }
        return json.toJSONString();
    }

    // same field names as the register message of the API in use
    private void writeNodeFingerprint(JSONObject json) {
        json.put("fqdn", nodeFingerprint.getFqdn());
        json.put("operatingSystemName", nodeFingerprint.getOperatingSystemName());
        json.put("operatingSystemVersion", nodeFingerprint.getOperatingSystemVersion());
        json.put("architecture", nodeFingerprint.getArchitecture());
        json.put("obnonexHome", nodeFingerprint.getObnonexHome());
        json.put("agentPath", nodeFingerprint.getAgentPath());
        if (ControllerApi.V2.equals(controllerApi)) {
            json.put("runtimeHome", nodeFingerprint.getHostJavaHome());
            json.put("runtimeVersion", nodeFingerprint.getHostJavaVersion());
        } else {
            json.put("hostJavaHome", nodeFingerprint.getHostJavaHome());
            json.put("hostJavaVersion", nodeFingerprint.getHostJavaVersion());
            json.put("javaVmSpecificationVersion", nodeFingerprint.getJavaVmSpecificationVersion());
            json.put("javaVmVendor", nodeFingerprint.getJavaVmVendor());
            json.put("javaVmVersion", nodeFingerprint.getJavaVmVersion());
        }
    }

    @Override
    public String toString() {
        return "format : " + format + ", " + toJSONString();
    }
}
