package valvirel.core.servlet;

import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.SanitizationTrampoline;

/**
 * XML and JSON values parsed while a request is served are request input: tainted, unless com.obnonex.DisableXmlJsonTainting.
 */
public final class SanitizationTrampolineImpl extends SanitizationTrampoline {
    private final Tainter tainter;
    private final ReloadableValue<Boolean> disableXmlJsonTainting;

    public SanitizationTrampolineImpl(TaintingService taintingService, ReloadableValue<Boolean> disableXmlJsonTainting,
                                      TaintDataFactory taintDataFactory) {
        this.tainter = new Tainter(taintingService, TaintSource.HTTP_SERVLET, taintDataFactory);
        this.disableXmlJsonTainting = disableXmlJsonTainting;
    }

    @Override
    protected String parsedImpl(String value) {
        if (Boolean.TRUE.equals(disableXmlJsonTainting.getValue()) || ServletServiceEvent.getCurrentEvent() == null) {
            return value;
        }
        return tainter.taint(value);
    }
}
