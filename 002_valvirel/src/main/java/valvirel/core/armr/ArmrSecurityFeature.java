package valvirel.core.armr;

import renlera.api.core.ArmrRule;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttp;
import renlera.api.marshal.ArmrMarshal;

/**
 * The CEF "securityFeature" of a rule.
 */
public enum ArmrSecurityFeature {
    DNS_LOOKUP("DNS Lookup"), FILE_ACCESS("File Access"), PATH_TRAVERSAL("Path Traversal"),
    HTTP_INPUT_VALIDATION("HTTP Input Validation"), XSS("Cross-Site Scripting"), CSRF("Cross-Site Request Forgery"),
    OPEN_REDIRECT("Open Redirect"), SESSION_FIXATION("Session Fixation"), HTTP_HEADER_ADDITION("HTTP Response Header Addition"),
    HTTP_HEADER_INJECTION("HTTP Response Header Injection"), NATIVE_LIBRARY("Native Library Loading"),
    DESERIALIZATION("Deserialization"), XXE("XML External Entity"), PROCESS_FORKING("Process Forking"),
    SANITIZATION("Sanitization"), NETWORK_SOCKET("Network Socket"), SQL_INJECTION("SQL Injection");

    private final String cefSecurityFeatureLabel;

    ArmrSecurityFeature(String cefSecurityFeatureLabel) {
        this.cefSecurityFeatureLabel = cefSecurityFeatureLabel;
    }

    public String getCefSecurityFeatureLabel() {
        return cefSecurityFeatureLabel;
    }

    // null for patches and rapid patches
    public static ArmrSecurityFeature fromArmrRule(ArmrRule rule) {
        switch (rule.getRuleType()) {
            case DNS: return DNS_LOOKUP;
            case FILESYSTEM:
                return ((ArmrFileSystem) rule).getOperation() == ArmrFileSystemOperation.TRAVERSAL ? PATH_TRAVERSAL : FILE_ACCESS;
            case HTTP:
                switch (((ArmrHttp) rule).getSecurityFeature()) {
                    case INPUT_VALIDATION: return HTTP_INPUT_VALIDATION;
                    case XSS: return XSS;
                    case CSRF: return CSRF;
                    case OPEN_REDIRECT: return OPEN_REDIRECT;
                    case SESSION: return SESSION_FIXATION;
                    case HEADER: return HTTP_HEADER_ADDITION;
                    default: return HTTP_HEADER_INJECTION;
                }
            case LIBRARY: return NATIVE_LIBRARY;
            case MARSHAL: return "xml".equals(((ArmrMarshal) rule).getFormat().toString()) ? XXE : DESERIALIZATION;
            case PROCESS: return PROCESS_FORKING;
            case SANITIZATION: return SANITIZATION;
            case SOCKET: return NETWORK_SOCKET;
            case SQL: return SQL_INJECTION;
            default: return null;
        }
    }
}
