package valvirel.core.servlet;

import java.net.URI;

import valvirel.core.Messages;
import valvirel.core.accessors.CookieAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.CsrfRuleStorage;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;

/**
 * csrf(same-origin) rule: a state-changing request whose Origin (or Referer) is another host than the target
 * (and not an allowed host), or that names no source origin, is cross-origin; with com.obnonex.SessionCookieName only
 * requests carrying that cookie are checked.
 */
final class CSRFOriginsHandle {
    private final CookieAccessor cookieAccess;
    private final ServletRequestAccessor servletRequestAccess;
    private final HttpRuleService httpRuleService;
    private final ReloadableValue<String> sessionCookieName;

    CSRFOriginsHandle(CookieAccessor cookieAccess, ServletRequestAccessor servletRequestAccess, HttpRuleService httpRuleService,
                      ReloadableValue<String> sessionCookieName) {
        this.cookieAccess = cookieAccess;
        this.servletRequestAccess = servletRequestAccess;
        this.httpRuleService = httpRuleService;
        this.sessionCookieName = sessionCookieName;
    }

    boolean hasValidOrigin(Object req, String method) {
        HttpRuleStorage storage = httpRuleService.getHttpRuleStorage();
        CsrfRuleStorage rules = storage == null ? null : storage.getCsrfRuleStorage();
        if (rules == null || "GET".equals(method) || "HEAD".equals(method) || "OPTIONS".equals(method)
                || !storage.shouldValidateOrigin(servletRequestAccess.getRequestURI(req)) || !hasSessionCookie(req)) {
            return true;
        }
        String origin = servletRequestAccess.getHeader(req, "Origin");
        if (origin == null || "null".equals(origin)) {
            origin = servletRequestAccess.getHeader(req, "Referer");
        }
        String target = servletRequestAccess.getHeader(req, "Host");
        String source = hostAndPort(origin);
        if (source != null && (source.equalsIgnoreCase(target) || rules.isAllowedHost(source.toLowerCase()))) {
            return true;
        }
        rules.logEvent(source == null ? Messages.Protect.CSRF_SAME_ORIGIN_MISSING_SOURCE : Messages.Protect.CSRF_SAME_ORIGIN_MISMATCH,
                origin == null ? null : new String[]{origin}, new String[]{target});
        return rules.isAllowed();
    }

    private boolean hasSessionCookie(Object req) {
        String name = sessionCookieName.getValue();
        if (name == null || name.isEmpty()) {
            return true;
        }
        Object[] cookies = servletRequestAccess.getCookies(req);
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (name.equals(cookieAccess.getName(cookies[i]))) {
                return true;
            }
        }
        return false;
    }

    private static String hostAndPort(String url) {
        try {
            URI uri = url == null ? null : URI.create(url.trim());
            return uri == null || uri.getHost() == null ? null : uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    boolean hasCSRFOriginValidationFailed() {
        return ServletServiceEvent.hasCSRFOriginValidationFailed(ServletServiceEvent.getCurrentEvent());
    }
}
