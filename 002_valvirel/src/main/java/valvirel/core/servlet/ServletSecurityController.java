package valvirel.core.servlet;

import renlera.api.core.ArmrActionableRule;
import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Ends a request that a protect rule blocked (an UncatchableThrowable reached the servlet): 403 if still possible.
 */
final class ServletSecurityController {
    private static final int HTTP_FORBIDDEN = 403;

    private final ServletResponseAccessor servletResponseAccess;

    ServletSecurityController(ServletResponseAccessor servletResponseAccess) {
        this.servletResponseAccess = servletResponseAccess;
    }

    void applyAction(ThreadEvent event, ArmrActionableRule rule) {
        Object res = ServletServiceEvent.getCurrentServletResponse(event);
        try {
            if (res != null && !servletResponseAccess.isCommitted(res)) {
                servletResponseAccess.sendError(res, HTTP_FORBIDDEN, "The request was blocked by rule " + (rule == null ? "" : rule.getRuleName()));
            }
        } catch (Throwable t) {
            VMLog.debug(LogCategory.SERVLET, t);
        }
    }
}
