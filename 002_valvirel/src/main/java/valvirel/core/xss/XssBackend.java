package valvirel.core.xss;

import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpXssRuleWrapper;
import valvirel.core.tainting.TaintingService;

/**
 * xss(html) rules for the output verifiers: which rule covers a page's URI.
 */
public final class XssBackend {
    private final boolean isDebug;
    private final HttpRuleService httpRuleService;
    private final TaintingService taintingService;

    public XssBackend(boolean isDebug, HttpRuleService httpRuleService, TaintingService taintingService) {
        this.isDebug = isDebug;
        this.httpRuleService = httpRuleService;
        this.taintingService = taintingService;
    }

    // null when no xss rule covers the URI (a null URI means any page)
    public HttpXssRuleWrapper getXssRuleForUriOrDefault(String uri) {
        return httpRuleService instanceof HttpRuleBackend ? ((HttpRuleBackend) httpRuleService).getXssRule(uri) : null;
    }

    public boolean isEnabled(String uri) {
        return taintingService.isTaintingEnabled() && getXssRuleForUriOrDefault(uri) != null;
    }
}
