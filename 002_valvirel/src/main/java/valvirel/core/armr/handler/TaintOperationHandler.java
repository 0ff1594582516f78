/*
 * Puts a taint check in front of an existing access check. checkAccess first pulls one string out
 * of the payload with the extractor and asks the taint service for that string's taint data. When
 * no data is found, or none comes from a source the rule watches, it stops and returns
 * NO_APPLICABLE_TAINT without calling the base operation. Otherwise it runs the base check and
 * passes it the caller's event extensions merged with the taint extensions. The base check's
 * boolean is then mapped to ALLOW or PROTECT.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrDataInputsRule;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;

public final class TaintOperationHandler<P> {

    private final OperationHandler<P> baseOperation;
    private final EnumSet<TaintSource> taintSources;
    private final TaintStringExtractor<P> taintExtractor;
    private final TaintInformationService taintInformationService;

    /**
     * Reads the watched taint sources from the rule's data inputs once, so each check reuses the
     * same set.
     */
    public static <C> TaintOperationHandler<C> create(final ArmrDataInputsRule rule,
                                                      final OperationHandler<C> baseOperation,
                                                      final TaintStringExtractor<C> taintExtractor,
                                                      final TaintInformationService taintInformationService) {
        return new TaintOperationHandler<C>(baseOperation, ArmrRuleReader.createTaintSources(rule.getDataInputs()),
                taintExtractor, taintInformationService);
    }

    private TaintOperationHandler(final OperationHandler<P> baseOperation,
                                  final EnumSet<TaintSource> taintSources,
                                  final TaintStringExtractor<P> taintExtractor,
                                  final TaintInformationService taintInformationService) {
        this.baseOperation = baseOperation;
        this.taintSources = taintSources;
        this.taintExtractor = taintExtractor;
        this.taintInformationService = taintInformationService;
    }

    @SuppressWarnings("InnerClassMayBeStatic")
    private final class TaintExtensionsAugmentedEventExtension implements ArmrRuleEventExtensionContainer {

        private final ArmrRuleEventExtensionContainer eventExtensions;
        private final ArmrRuleEventExtensionContainer taintExtensions;

        private TaintExtensionsAugmentedEventExtension(final ArmrRuleEventExtensionContainer eventExtensions,
                                                       final ArmrRuleEventExtensionContainer taintExtensions) {
            this.eventExtensions = eventExtensions;
            this.taintExtensions = taintExtensions;
        }

        @Override
        public void addExtensions(final ArmrRuleEvent event) {
            // Caller extensions are added before taint extensions; both are written to the same
            // event.
            eventExtensions.addExtensions(event);
            taintExtensions.addExtensions(event);
        }
    }

    public Outcome checkAccess(P payload, ArmrRuleEventExtensionContainer eventExtensions) {
        String primaryString = taintExtractor.getPrimaryString(payload);
        TaintData[] taintData = taintInformationService.getTaintData(primaryString);

        // The base operation is never called for untainted input, so its own events and logging
        // happen only for watched taint.
        if (taintData == null || !TaintDataUtils.hasAnyOfTaintSouces(taintData, taintSources)) {
            return Outcome.NO_APPLICABLE_TAINT;
        }

        ArmrRuleEventExtensionContainer taintExtensions = ArmrTaintedRuleStorage.buildRuleExtensionsFrom(taintData, taintSources);

        // Only data from watched sources reaches the event, because buildRuleExtensionsFrom
        // filters by the same source set.
        boolean isAllowed = baseOperation.checkAccess(payload,
                new TaintExtensionsAugmentedEventExtension(eventExtensions, taintExtensions));
        return isAllowed ? Outcome.ALLOW : Outcome.PROTECT;
    }

    public EnumSet<TaintSource> getTaintSources() {
        return taintSources;
    }

    /**
     * Chooses which string in a payload is looked up for taint.
     */
    public interface TaintStringExtractor<PAYLOAD> {

        String getPrimaryString(PAYLOAD payload);
    }

    /**
     * NO_APPLICABLE_TAINT means the rule did not apply, which is different from ALLOW, where the
     * base check ran and permitted access.
     */
    @SuppressWarnings("UnusedDeclaration")
	public enum Outcome {
        ALLOW,
        PROTECT,
        NO_APPLICABLE_TAINT
    }

    /**
     * For payloads that are already the string to check.
     */
    public static final TaintStringExtractor<String> IDENTITY_EXTRACTOR = new TaintStringExtractor<String>() {
        @Override
        public String getPrimaryString(final String payload) {
            return payload;
        }
    };
}
