/*
 * Maps each controller API version to its URL paths for node registration, status and rules
 * download. It also holds shared header names and a timestamp pattern. PortalMessageTransporter
 * asks the selected constant for a route and resolves it through its UrlFactory.
 */
package obnonex.controller;

public enum ControllerApi {

    LEGACY_UNVERSIONED("legacy API") {
        public String postRegisterNodeRoute() {
            return "/api/nodes";
        }

        public String putNodeStatusRoute(String nodeId) {
            return "/api/nodes/" + nodeId + "/status";
        }

        // The node id travels as a query parameter: node n1 gives /api/files/jvc.rules?nodeId=n1.
        public String getRulesRoute(String nodeId) {
            return "/api/files/jvc.rules?nodeId=" + nodeId;
        }
    },

    V2("API v2") {
        public String postRegisterNodeRoute() {
            return "/api/2/agents";
        }

        // V2 paths never include nodeId; the parameter exists only to keep the shared abstract
        // signature.
        public String putNodeStatusRoute(String nodeId) {
            return "/api/2/agents/status";
        }

        public String getRulesRoute(String nodeId) {
            return "/api/2/agents/file/jvc.rules";
        }
    };

    public static final long VERSION_2 = 2L;
    public static final String HTTP_REQUEST_ORG_ID_HEADER_NAME = "X-WTK-OrgId";
    public static final String HTTP_REQUEST_AUTH_HEADER_NAME = "X-WTK-Auth";
    public static final String JVM_AGENT_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

    public abstract String postRegisterNodeRoute();

    public abstract String putNodeStatusRoute(String nodeId);

    public abstract String getRulesRoute(String nodeId);

    private final String label;

    ControllerApi(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
