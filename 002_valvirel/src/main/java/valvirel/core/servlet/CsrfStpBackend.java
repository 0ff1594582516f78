package valvirel.core.servlet;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;

import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;

/**
 * csrf(synchronizer-tokens) rule: a per-session random token that state-changing requests must send back.
 */
final class CsrfStpBackend {
    static final String TOKEN_NAME = "_obnonex_csrf_token";
    static final String SESSION_ATTRIBUTE_NAME = "_OBNONEX_CSRF_TOKEN";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpRuleService httpRuleService;

    CsrfStpBackend(HttpRuleService httpRuleService) {
        this.httpRuleService = httpRuleService;
    }

    // the STP rule of the URI (of any URI when null); same-origin rules are not STP rules
    ArmrHttp getRule(String uri) {
        HttpRuleStorage storage = httpRuleService.getHttpRuleStorage();
        return storage == null ? null : storage.getRule(ArmrHttpFeaturePattern.CSRF, uri);
    }

    static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return token.toString();
    }

    // null when the request token matches the session token, otherwise the reason of the failure
    static String check(String sessionToken, String requestToken) {
        if (sessionToken == null) {
            return Messages.Http.LOG_MESSAGE_MISSING_SESSION_TOKEN;
        }
        if (requestToken == null) {
            return Messages.Http.LOG_MESSAGE_MISSING_REQUEST_TOKEN;
        }
        boolean same = MessageDigest.isEqual(sessionToken.getBytes(StandardCharsets.UTF_8), requestToken.getBytes(StandardCharsets.UTF_8));
        return same ? null : Messages.Http.LOG_MESSAGE_TOKEN_MISMATCH;
    }

    // logs the failure; true when the request must be refused
    boolean logAndIsProtect(ArmrHttp rule, String reason) {
        if (ArmrRuleReader.shouldLog(rule)) {
            ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, "CSRF Synchronizer Token");
            event.addSystemExtension("reason", reason);
            httpRuleService.getHttpRuleStorage().logEvent(rule, event);
        }
        return ArmrRuleReader.isProtect(rule);
    }
}
