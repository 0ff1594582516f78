/*
 * Keeps at most one sanitization rule storage in a shared holder and sends every logging and
 * sanitizing request to it. applyRules builds a new storage from a fresh rule limiter and the rule
 * event service, then passes the storage, the rules and the holder to
 * ArmrStorageUtils.configureAndApply. When the holder is empty, sanitization counts as disabled
 * and both logAndSanitize overloads return SanitizerResult.SAFE without looking at their input.
 */
package valvirel.core.armr.sanitization;

import renlera.api.sanitization.ArmrSanitization;

import java.util.Collection;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;

public final class SanitizationBackend {
    private static final StorageHolder<SanitizationRuleStorage> STORAGE_HOLDER = StorageHolder.createSimpleHolder();

    private static SanitizationRuleStorage getRuleStorage() {
        return STORAGE_HOLDER.get();
    }

    public static boolean applyRules(Collection<ArmrSanitization> rules, ArmrRuleServices armrRuleServices) {
        // Each call builds a new limiter, so limits counted by an earlier storage are not carried
        // over.
        SanitizationRuleStorage storage =
                new SanitizationRuleStorage(armrRuleServices.getRuleLimiterFactory().newRuleLimiter(),
                        armrRuleServices.getRuleEventService());
        return ArmrStorageUtils.configureAndApply(storage, rules, STORAGE_HOLDER);
    }

    public static boolean isSanitizationEnabled() {
        return getRuleStorage() != null;
    }

    public static SanitizerResult logAndSanitize(String[] strings, LoggingDetails context, String operation) {
        // The holder is read once into a local, so the null check and the call below use the same
        // storage even if applyRules replaces it in between.
        SanitizationRuleStorage ruleStorage = getRuleStorage();
        if (ruleStorage == null) {
            return SanitizerResult.SAFE;
        }
        return ruleStorage.logAndSanitize(strings, context, operation);
    }

    public static SanitizerResult logAndSanitize(String string, LoggingDetails context, String operation) {
        SanitizationRuleStorage ruleStorage = getRuleStorage();
        if (ruleStorage == null) {
            return SanitizerResult.SAFE;
        }
        return ruleStorage.logAndSanitize(string, context, operation);
    }
}
