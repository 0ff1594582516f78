package valvirel.core.servlet;

import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/**
 * Taint labels describing the current request, or no request details with com.obnonex.ReduceTaintMetadata.
 */
public final class ReloadableServletTaintDataFactory implements TaintDataFactory {
    private final ReloadableValue<Boolean> reduceTaintMetadata;

    public ReloadableServletTaintDataFactory(ReloadableValue<Boolean> reduceTaintMetadata) {
        this.reduceTaintMetadata = reduceTaintMetadata;
    }

    @Override
    public TaintData createTaintData(TaintSource source) {
        if (Boolean.TRUE.equals(reduceTaintMetadata.getValue())) {
            return new TaintData(source, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);
        }
        return ServletServiceEvent.extractTaintData(source);
    }
}
