package valvirel.core.servlet;

import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import valvirel.core.accessors.ServletResponseAccessor;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.cache.ThreadEvent;

/**
 * header(name: "...", value: "...") rules: adds the header to the responses of the rule's paths, never overriding the application's.
 */
final class HeaderHandle {
    private final HttpRuleService httpRuleService;
    private final ServletResponseAccessor servletResponseAccess;

    HeaderHandle(HttpRuleService httpRuleService, ServletResponseAccessor servletResponseAccess) {
        this.httpRuleService = httpRuleService;
        this.servletResponseAccess = servletResponseAccess;
    }

    void setHttpResponseHeaders(Object res, ThreadEvent event) {
        HttpRuleStorage storage = httpRuleService.getHttpRuleStorage();
        String uri = ServletServiceEvent.getHttpRequestURI(event);
        if (storage == null || uri == null) {
            return;
        }
        for (ArmrHttp rule : storage.getRules(ArmrHttpFeaturePattern.HEADER, uri)) {
            String name = rule.getFeatureConfiguration().getConfigMap().get("name").toString();
            if (!servletResponseAccess.containsHeader(res, name)) {
                servletResponseAccess.setHeader(res, name, rule.getFeatureConfiguration().getConfigMap().get("value").toString());
            }
        }
    }
}
