/*
 * Holds at most one CSRF same-origin HTTP rule and the lookups derived from it. These are the
 * included and excluded URI paths, each as exact entries and as wildcard entries, a flag for
 * checking every path, and the hosts that are always allowed. addRule validates the rule before it
 * changes any state, then fills these structures. shouldValidateUri, isAllowedHost, isAllowed and
 * logEvent answer requests against them. clearRules resets everything so that a new rule can be
 * added.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.DomainNameUtils;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

public final class CsrfRuleStorage {

    private static final String PORT_DELIMITER = ":";
    private static final LogCategory LOG_CATEGORY = LogCategory.CSRF_SAME_ORIGIN;

    /**
     * Only gates the debug log lines.
     */
    private final boolean isDebug;

    /**
     * Exact paths, stored lowercased with slashes trimmed so they match the form shouldValidateUri
     * looks up.
     */
    private final HashSet<String> uris = new HashSet<String>();
    private final UriPathWithWildcardLookupTable<ArmrHttp> urisWithWildcard =
            new UriPathWithWildcardLookupTable<ArmrHttp>();
    private final HashSet<String> excludedUris = new HashSet<String>();
    private final UriPathWithWildcardLookupTable<Object> excludedUrisWithWildcard =
            new UriPathWithWildcardLookupTable<Object>();

    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    /**
     * Replaced with a new set on each change rather than modified, so starting from the immutable
     * empty set works.
     */
    private Set<String> alwaysAllowedHosts = Collections.emptySet();
    /**
     * Set when an included URI is a bare wildcard or reduces to an empty path, so every path is
     * checked unless excluded.
     */
    private boolean validateAllUris;
    /**
     * A non-null value means a rule is active, and it also blocks a second addRule until
     * clearRules.
     */
    private ArmrHttp csrfHttpRule;

    CsrfRuleStorage(final boolean isDebug,
                    final ArmrRuleLimiter ruleLimiter,
                    final ArmrRuleEventService ruleEventService) {
        this.isDebug = isDebug;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    /**
     * Will return false if it a duplicate or rule fails validation
     */
    boolean addRule(final ArmrHttp csrfHttpRule) {
        final String[] hosts = HttpArmrRuleReader.getCSRFHosts(csrfHttpRule);
        StringUtils.toLowerCase(hosts);
        // force all host names to be lowercase

        if (!verify(csrfHttpRule, hosts)) {
            return false;
        }
        // Assigned only after verify succeeds, because verify changes nothing, so a rejected rule
        // leaves the storage exactly as it was.
        this.csrfHttpRule = csrfHttpRule;
        addUris(csrfHttpRule);
        // Must run after addUris, because a catch-all exclusion clears the included paths and the
        // flag, and the other order would undo that.
        addExcludedUris(csrfHttpRule);
        alwaysAllowedHosts = new HashSet<String>(Arrays.asList(hosts));

        if (isDebug) {
            VMLog.debug(LOG_CATEGORY, "Enabled CSRF Same Origin rule with action: " +
                    csrfHttpRule.getAction().getActionType());
        }
        return true;
    }

    /**
     * Checks in order for a duplicate rule, then hosts, then include paths, then exclude paths;
     * the first failure is reported as a rule link error and nothing else is checked.
     */
    private boolean verify(final ArmrHttp rule, final String[] hosts) {
        if (csrfHttpRule != null) {
            ruleEventService.processRuleLinkError(rule,
                    "Rule duplicate, attempt to add an HTTP CSRF source origin validation rule");
            return false;
        }

        for (final String host : hosts) {
            if (!validateIPv4OrDomainWithOptionalPort(host)) {
                ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.httpCsrfInvalidHost(host));
                return false;
            }
        }

        if (!validateUriPathWildcards(rule, HttpArmrRuleReader.getUris(rule))
                || !validateUriPathWildcards(rule, getCsrfConfigurationOptionExcludeAsStrings(rule))) {
            return false;
        }

        return true;
    }

    private boolean validateUriPathWildcards(final ArmrHttp rule, final String[] uriPaths) {
        for (final String uriPath : uriPaths) {
            if (!URIUtils.validateUriPathWildcards(uriPath)) {
                ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.httpCsrfInvalidPath(uriPath));
                return false;
            }
        }
        return true;
    }

    private void addUris(final ArmrHttp httpRule) {
        for (final String uri : HttpArmrRuleReader.getUris(httpRule)) {
            // does this URI have an explicit wildcard path?
            final UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(uri);
            // A wildcard-only entry widens the rule to all paths instead of being stored in a
            // table.
            if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
                validateAllUris = true;
            } else {
                final String uriDecoded = URIUtils.extractUriPathWithoutWildcards(uri, uriWildcardLocation);
                final String uriTrimmed = lowercaseAndStripSlash(uriDecoded);

                // An entry such as a bare slash trims to an empty string and also means all paths.
                if ("".equals(uriTrimmed)) {
                    validateAllUris = true;
                } else if (UriWildcardLocation.NONE.equals(uriWildcardLocation)) {
                    // this uri has no wild cards, so add to simple look up map
                    uris.add(uriTrimmed);
                } else {
                    urisWithWildcard.add(uriTrimmed, uriWildcardLocation, httpRule);
                }
            }
        }
    }

    private String[] getCsrfConfigurationOptionExcludeAsStrings(final ArmrHttp csrfHttpRule) {
        return ArmrRuleReader.toStringArray(getCsrfConfigurationOptionExclude(csrfHttpRule));
    }

    /**
     * Uses the first config entry named with the exclude key; with none, ArmrList.EMPTY means
     * nothing is excluded.
     */
    private ArmrList getCsrfConfigurationOptionExclude(final ArmrHttp rule) {
        final ArmrObjectIterator options =
                rule.getCsrfConfiguration().getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(options.hasNext())) {
            final ArmrNamedValue namedValue = (ArmrNamedValue) options.next();
            if (ArmrHttpConstants.EXCLUDE_KEY.equals(namedValue.getName())) {
                return (ArmrList) namedValue.getArmrObject();
            }
        }
        return ArmrList.EMPTY;
    }

    private void addExcludedUris(final ArmrHttp httpRule) {
        for (final String excludedUri : getCsrfConfigurationOptionExcludeAsStrings(httpRule)) {
            // does this URI have an explicit wildcard path?
            final UriWildcardLocation uriWildcardLocation = URIUtils.findWildcardLocation(excludedUri);
            if (UriWildcardLocation.WILDCARD_ONLY.equals(uriWildcardLocation)) {
                allUrisAreExluded();
            } else {
                final String uriDecoded = URIUtils.extractUriPathWithoutWildcards(excludedUri, uriWildcardLocation);
                final String uriTrimmed = lowercaseAndStripSlash(uriDecoded);

                if ("".equals(uriTrimmed)) {
                    allUrisAreExluded();
                } else if (UriWildcardLocation.NONE.equals(uriWildcardLocation)) {
                    // this uri has no wild cards, so add to simple look up map
                    excludedUris.add(uriTrimmed);
                } else {
                    // The stored value is only a marker, because shouldValidateUri checks for a
                    // non-null match and never reads the value.
                    excludedUrisWithWildcard.add(uriTrimmed, uriWildcardLocation,
                            UriPathWithWildcardLookupTable.IS_EXCLUDED);
                }
            }
        }
    }

    /**
     * A catch-all exclusion wins over every include, so it drops the included paths and the flag;
     * excluded entries are kept.
     */
    private void allUrisAreExluded() {
        // all URIs excluded
        validateAllUris = false;
        uris.clear();
        urisWithWildcard.clear();
    }

    static boolean validateIPv4OrDomainWithOptionalPort(final String host) {
        final String hostOnly;

        // For example, "example.com:8080" splits into "example.com" and "8080", the port is an
        // unsigned integer, and only "example.com" is checked as a domain.
        if (host.contains(PORT_DELIMITER)) {
            if (host.startsWith(PORT_DELIMITER) || host.endsWith(PORT_DELIMITER)) {
                // cannot have just a : or start or end with a :
                return false;
            }
            // ensure there is exactly one : and port is a unsigned integer
            final String[] parts = host.split(PORT_DELIMITER);
            // "a:b:c" gives three parts and "a::80" also gives three, with an empty middle part,
            // so both are rejected.
            if (parts.length > 2) {
                return false;
            } else if (parts.length == 2 && !StringUtils.isUnsignedInteger(parts[1])) {
                return false;
            }
            hostOnly = parts[0];

        } else {
            hostOnly = host;
        }

        return (NetworkUtils.isValidIPv4Address(hostOnly) || NetworkUtils.isValidDomainName(hostOnly));
    }

    boolean shouldValidateUri(final String uri) {
        final String uriToCheck = lowercaseAndStripSlash(uri);
        // Exclusions are checked first and win over any include, so "/Admin/" is normalised to
        // "admin" and skipped if excluded, even when all paths are being validated.
        if (excludedUris.contains(uriToCheck)
                || excludedUrisWithWildcard.match(uriToCheck) != null) {
            return false;
        }
        return validateAllUris || uris.contains(uriToCheck)
                || urisWithWildcard.match(uriToCheck) != null;
    }

    private static String lowercaseAndStripSlash(final String uri) {
        return StringUtils.trimCharacter(uri.toLowerCase().trim(), '/');
    }

    Set<String> getHosts() {
        return alwaysAllowedHosts;
    }

    public boolean hasAlwaysAllowedHosts() {
        return !alwaysAllowedHosts.isEmpty();
    }

    public boolean isAllowed() {
        return csrfHttpRule.getAction().getActionType() != ArmrActionType.PROTECT;
    }

    /**
     * An exact match is tried first; otherwise each allowed host is tried as a domain that may
     * contain the header value, such as a subdomain.
     */
    public boolean isAllowedHost(String sourceOriginHeaderValue) {
        // direct comparison
        if (alwaysAllowedHosts.contains(sourceOriginHeaderValue)) {
            return true;
        }
        // domain / subdomain comparison
        for (final String host : alwaysAllowedHosts) {
            if (DomainNameUtils.isUrlInDomain(sourceOriginHeaderValue, host)) {
                return true;
            }
        }
        if (isDebug) {
            VMLog.debug(LOG_CATEGORY, "Host header not in allowed hosts="
                    + sourceOriginHeaderValue);
        }
        return false;
    }

    /**
     * Null origin or target arrays leave out their extension, and empty values are dropped from
     * the joined lists.
     */
    public void logEvent(String reason, String[] origins, String[] targets) {
        if (!ArmrRuleReader.shouldLog(csrfHttpRule)) {
            return;
        }
        ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(csrfHttpRule, "CSRF Same Origin");
        event.addSystemExtension("reason", reason);
        if (origins != null) {
            event.addSystemExtension("httpHeadersOrigin", StringUtils.joinNoEmptyValues(origins, ","));
        }
        if (targets != null) {
            event.addSystemExtension("httpHeadersTarget", StringUtils.joinNoEmptyValues(targets, ","));
        }
        // The limiter's verdict goes to the event service along with the event.
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(csrfHttpRule));
    }

    public boolean isEmpty() {
        return csrfHttpRule == null;
    }

    /**
     * Resets the flag and the rule as well as the tables, so isEmpty becomes true and the next
     * addRule passes the duplicate check.
     */
    void clearRules() {
        // just clears the rules owned by the agent
        uris.clear();
        urisWithWildcard.clear();
        excludedUris.clear();
        excludedUrisWithWildcard.clear();
        alwaysAllowedHosts = Collections.emptySet();
        validateAllUris = false;
        csrfHttpRule = null;
    }
}
