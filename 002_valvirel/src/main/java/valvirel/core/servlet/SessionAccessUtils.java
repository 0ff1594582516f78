package valvirel.core.servlet;

import valvirel.core.accessors.ServletRequestAccessor;

final class SessionAccessUtils {
    private SessionAccessUtils() {}

    // the request's existing session, or null (also when the response is already committed)
    static Object getSession(ServletRequestAccessor servletRequestAccess, Object req) {
        try {
            return servletRequestAccess.getSessionOrNull(req, false);
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
