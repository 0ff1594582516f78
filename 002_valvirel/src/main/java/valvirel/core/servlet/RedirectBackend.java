package valvirel.core.servlet;

import java.net.URI;
import java.util.Arrays;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.TaintDataOperations;

/**
 * redirect(hosts: [...]) rule: a redirect whose target host comes from request input and is not this server
 * (nor an allowed host) is an open redirect.
 */
class RedirectBackend {
    private final HttpRuleService httpRuleService;
    private final TaintingService taintingService;

    RedirectBackend(HttpRuleService httpRuleService, TaintingService taintingService, TaintDataOperations taintDataOps) {
        this.httpRuleService = httpRuleService;
        this.taintingService = taintingService;
    }

    private ArmrHttp getRule() {
        HttpRuleStorage storage = httpRuleService.getHttpRuleStorage();
        return storage == null ? null : storage.getRule(ArmrHttpFeaturePattern.OPEN_REDIRECT, null);
    }

    boolean isRuleEnabled() {
        return getRule() != null;
    }

    boolean isRedirectAttack(String location, String localIp, String localName, String serverName) {
        ArmrHttp rule = getRule();
        if (rule == null || location == null) {
            return false;
        }
        String host;
        try {
            host = URI.create(location.trim()).getHost();
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        if (host == null || host.equalsIgnoreCase(localIp) || host.equalsIgnoreCase(localName) || host.equalsIgnoreCase(serverName)
                || !isHostTainted(location, host) || allowedHosts(rule).contains(host.toLowerCase())) {
            return false;
        }
        if (ArmrRuleReader.shouldLog(rule)) {
            ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, Messages.Http.openRedirectTo(location));
            event.addSystemExtension("value", location);
            httpRuleService.getHttpRuleStorage().logEvent(rule, event);
        }
        return ArmrRuleReader.isProtect(rule);
    }

    private boolean isHostTainted(String location, String host) {
        TaintData[] taint = taintingService.getTaintData(location);
        int at = location.indexOf(host);
        for (int i = at; taint != null && at >= 0 && i < at + host.length() && i < taint.length; i++) {
            if (taint[i] != null) {
                return true;
            }
        }
        return false;
    }

    private static java.util.List<String> allowedHosts(ArmrHttp rule) {
        ArmrObject hosts = rule.getFeatureConfiguration().getConfigMap().get(ArmrHttpConstants.HOSTS_KEY.toString());
        String[] names = hosts == null ? new String[0]
                : hosts instanceof ArmrList ? ArmrRuleReader.toStringArray((ArmrList) hosts) : new String[]{hosts.toString()};
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].toLowerCase();
        }
        return Arrays.asList(names);
    }
}
