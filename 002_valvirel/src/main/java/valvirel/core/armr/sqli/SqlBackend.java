package valvirel.core.armr.sqli;

import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrVendor;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.WeakHashMap;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.sql.DatabaseVendor;
import valvirel.core.sql.QueryType;
import valvirel.core.sql.SQLIBackend;
import valvirel.core.sql.SQLIBackendProvider;
import valvirel.core.sql.SqlSyntax;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;

/**
 * sql(...) rules: successful-attempt checks tainted queries before they run, failed-attempt reads the errors of tainted queries
 */
public final class SqlBackend implements ArmrRulesBackend<ArmrSql>, SQLIBackendProvider, SQLIBackend {
    private static final String INJECTION = "SQL injection: tainted data changes the structure of the query";
    private static final String FAILED_ATTEMPT = "SQL injection attempt: the database rejected a tainted query with error code ";

    private final boolean isDebug;
    private final ArmrRuleEventService ruleEventService;
    private final ArmrRuleLimiter ruleLimiter;
    private final TaintInformationService taintInformation;
    private final TaintSwitch taintSwitch;
    private final TextMatcherBySubstringCaseSensitive allowedPayloads;
    private final Map<Object, DatabaseVendor> vendors = Collections.synchronizedMap(new WeakHashMap<Object, DatabaseVendor>());
    private final Map<Object, String> taintedStatements = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    // the database of the tainted query last checked on this thread, whose error codes a failure of it reports
    private final ThreadLocal<DatabaseVendor> queryVendor = new ThreadLocal<DatabaseVendor>();

    private volatile ArmrSqlRuleWrapper successfulAttemptRule;
    private volatile ArmrSqlRuleWrapper failedAttemptRule;
    private EnumSet<TaintSource> enabledSources = EnumSet.noneOf(TaintSource.class);

    public SqlBackend(boolean isDebug, ArmrRuleServices services, TaintInformationService taintInformation,
            TaintSwitch taintSwitch, TextMatcherBySubstringCaseSensitive allowedPayloads) {
        this.isDebug = isDebug;
        this.ruleEventService = services.getRuleEventService();
        this.ruleLimiter = services.getRuleLimiterFactory().newRuleLimiter();
        this.taintInformation = taintInformation;
        this.taintSwitch = taintSwitch;
        this.allowedPayloads = allowedPayloads;
    }

    // at most one successful-attempt and one failed-attempt rule
    @Override
    public synchronized boolean applyRules(Collection<ArmrSql> rules) {
        ArmrSqlRuleWrapper successful = null, failed = null;
        EnumSet<TaintSource> sources = EnumSet.noneOf(TaintSource.class);
        for (ArmrSql rule : rules) {
            ArmrSqlRuleWrapper wrapper = new ArmrSqlRuleWrapper(rule, ruleLimiter, ruleEventService);
            if (wrapper.shouldPermitQueryProvided() && !wrapper.isSuccessfulAttempt()) {
                ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.PERMIT_PARAMETER_NOT_SUPPORTED);
            } else if (wrapper.isSuccessfulAttempt() && successful != null || wrapper.isFailedAttempt() && failed != null) {
                ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.DUPLICATE_SQLI_RULE);
            } else if (wrapper.isFailedAttempt() && "postgres".equals(wrapper.getVendor().toString())) {
                // PostgreSQL reports error code 0 for every error
                ruleEventService.processRuleLinkError(rule,
                        Messages.RulesValidation.vendorNotSupported(wrapper.getVendor().getName()));
            } else {
                successful = wrapper.isSuccessfulAttempt() ? wrapper : successful;
                failed = wrapper.isFailedAttempt() ? wrapper : failed;
                sources.addAll(wrapper.getTaintSources());
                ruleEventService.processRuleLink(rule);
            }
        }
        taintSwitch.setTaintingEnabled(sources);
        taintSwitch.setTaintingDisabled(enabledSources);
        enabledSources = sources;
        successfulAttemptRule = successful;
        failedAttemptRule = failed;
        return successful != null || failed != null;
    }

    @Override
    public SQLIBackend getSQLIBackend() {
        return successfulAttemptRule != null || failedAttemptRule != null ? this : null;
    }

    @Override
    public boolean isDatabaseVendorAutodetectionOn() {
        ArmrSqlRuleWrapper rule = successfulAttemptRule;
        return rule != null && "any".equals(rule.getVendor().toString()) || failedAttemptRule != null;
    }

    @Override
    public boolean isDatabaseVendorKnown(Object connection) {
        return vendors.containsKey(connection);
    }

    @Override
    public void cacheDatabaseProductName(Object connection, DatabaseVendor vendor) {
        vendors.put(connection, vendor);
        if (failedAttemptRule != null && vendor != null && !vendor.hasSyntaxErrorCodes()) {
            VMLog.info(LogCategory.SQLI, Messages.Sqli.noSyntaxVerifier(vendor));
        }
    }

    @Override
    public void logUnknownDatabaseVendor(String url, String productName) {
        // the URL without its properties, which may hold credentials
        VMLog.info(LogCategory.SQLI, Messages.Sqli.getUnknownDatabaseVendorLogMessage(String.valueOf(productName))
                + " at " + String.valueOf(url).replaceAll("[?;].*", "") + ", checked as standard SQL");
    }

    @Override
    public void verifySyntaxMutation(QueryType queryType, String sql, Object connection) throws Exception {
        queryVendor.set(vendors.get(connection));
        ArmrSqlRuleWrapper rule = successfulAttemptRule;
        if (rule == null || allowedPayloads.matches(sql)) {
            return;
        }
        TaintData[] data = taintInformation.getTaintData(sql);
        boolean[] tainted = new boolean[sql.length()];
        boolean any = false, all = true;
        for (int i = 0; i < tainted.length; i++) {
            tainted[i] = data != null && i < data.length && data[i] != null && rule.getTaintSources().contains(data[i].source);
            any |= tainted[i];
            all &= tainted[i];
        }
        if (!any || all && rule.shouldPermitQueryProvided() || !syntax(rule, connection).changesStructure(sql, tainted)) {
            return;
        }
        if (isDebug) {
            VMLog.debug(LogCategory.SQLI, INJECTION + " (" + queryType + "): " + sql);
        }
        rule.logEvent(INJECTION, ArmrRuleEventExtensionContainer.EMPTY, data);
        if (rule.isProtect()) {
            // java.sql is not visible from the core's class loader
            throw (Exception) Class.forName("java.sql.SQLException", true, ClassLoader.getSystemClassLoader())
                    .getConstructor(String.class).newInstance(Messages.Sqli.EXCEPTION_MESSAGE);
        }
    }

    private SqlSyntax syntax(ArmrSqlRuleWrapper rule, Object connection) {
        ArmrVendor vendor = rule.getVendor();
        return "any".equals(vendor.toString()) ? SqlSyntax.forVendor(vendors.get(connection))
                : SqlSyntax.forVendor(vendor.toString(), ArmrRuleReader.toStringArray(vendor.getOptions()));
    }

    @Override
    public void verifyForInvalidSQLQuery(String sql, int errorCode) {
        ArmrSqlRuleWrapper rule = failedAttemptRule;
        DatabaseVendor vendor = queryVendor.get();
        if (rule == null || vendor == null || !vendor.isSyntaxError(errorCode)) {
            return;
        }
        TaintData[] data = taintInformation.getTaintData(sql);
        if (TaintDataUtils.hasAnyOfTaintSouces(data, rule.getTaintSources())) {
            rule.logEvent(FAILED_ATTEMPT + errorCode, ArmrRuleEventExtensionContainer.EMPTY, data);
        }
    }

    @Override
    public void verifyForInvalidSQLQuery(int errorCode, Object preparedStatement) {
        String sql = taintedStatements.get(preparedStatement);
        if (sql != null) {
            verifyForInvalidSQLQuery(sql, errorCode);
        }
    }

    @Override
    public void storeTaintedSQL(Object statement, String sql) {
        if (failedAttemptRule != null) {
            taintedStatements.put(statement, sql);
        }
    }
}
