package valvirel.core.servlet;

import java.io.IOException;

import renlera.api.http.ArmrHttp;
import valvirel.core.Messages;
import valvirel.core.accessors.HttpSessionAccessor;
import valvirel.core.accessors.ServletRequestAccessor;
import valvirel.core.accessors.ServletResponseAccessor;

/**
 * Checks the CSRF synchronizer token of state-changing requests and makes the session's token available to the
 * output verifiers (as a CSRFInjector in the request's event), which put it into the forms of the page.
 */
final class CsrfStpHandle {
    private static final int HTTP_FORBIDDEN = 403;

    private final CsrfStpBackend backend;
    private final HttpSessionAccessor httpSessionAccess;
    private final ServletRequestAccessor servletRequestAccess;
    private final ServletResponseAccessor servletResponseAccess;

    CsrfStpHandle(CsrfStpBackend backend, HttpSessionAccessor httpSessionAccess, ServletRequestAccessor servletRequestAccess,
                  ServletResponseAccessor servletResponseAccess) {
        this.backend = backend;
        this.httpSessionAccess = httpSessionAccess;
        this.servletRequestAccess = servletRequestAccess;
        this.servletResponseAccess = servletResponseAccess;
    }

    boolean isRuleEnabled() {
        return backend.getRule(null) != null;
    }

    boolean validateAndSetCSRFTokens(Object req, Object res) {
        ArmrHttp rule = isRuleEnabled() ? backend.getRule(servletRequestAccess.getRequestURI(req)) : null;
        if (rule == null) {
            return true;
        }
        Object session = SessionAccessUtils.getSession(servletRequestAccess, req);
        String method = servletRequestAccess.getMethod(req);
        if (!"GET".equals(method) && !"HEAD".equals(method) && !"OPTIONS".equals(method)) {
            String sessionToken = session == null ? null : (String) httpSessionAccess.getAttribute(session, CsrfStpBackend.SESSION_ATTRIBUTE_NAME);
            String reason = CsrfStpBackend.check(sessionToken, servletRequestAccess.getParameterOrNull(req, CsrfStpBackend.TOKEN_NAME));
            if (reason != null && backend.logAndIsProtect(rule, reason)) {
                try {
                    servletResponseAccess.sendError(res, HTTP_FORBIDDEN, Messages.Http.HTTP_ERROR_MESSAGE);
                } catch (IOException ignored) {
                }
                return false;
            }
        }
        if (session != null) {
            bindCSRFTokensToSession(session);
        }
        return true;
    }

    void bindCSRFTokensToSession(Object session) {
        String token = (String) httpSessionAccess.getAttribute(session, CsrfStpBackend.SESSION_ATTRIBUTE_NAME);
        if (token == null) {
            token = CsrfStpBackend.newToken();
            httpSessionAccess.setAttribute(session, CsrfStpBackend.SESSION_ATTRIBUTE_NAME, token);
        }
        ServletServiceEvent.setCurrentState(ServletServiceEvent.getCurrentEvent(), CSRFInjector.class,
                new CSRFInjector(CsrfStpBackend.TOKEN_NAME, token));
    }
}
