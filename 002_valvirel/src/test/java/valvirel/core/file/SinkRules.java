package valvirel.core.file;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.env.BootCheck;
import valvirel.core.events.armr.DefaultArmrRuleEventService;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.logging.VMLog;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintStore;
import valvirel.core.tainting.TaintingService;

/** Test support: rule events as "act value", request-tainted strings, and parsed ARMR rules applied to a backend. */
public final class SinkRules {
    public static final List<String> EVENTS = new ArrayList<String>();
    public static final ArmrRuleServices SERVICES = new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT,
            new DefaultArmrRuleEventService(Extensions.RESERVED_EXTENSION_KEYS, (event, highFrequency) -> EVENTS.add(
                    event.getExtensions().get("act") + " " + event.getExtensions().getOrDefault("path",
                            event.getExtensions().get("value"))), SystemEventService.NOOP));
    public static final TaintingService TAINTING;
    public static final BootCheck BOOTED = new BootCheck() {
        @Override
        public boolean isBooted() {
            return true;
        }

        @Override
        public boolean isNotBooted() {
            return false;
        }
    };

    static {
        VMLog.configureInstance(null, 0, null);
        TAINTING = new TaintBackend(TaintStore.IMPL, null, true, 4096, EnumSet.allOf(TaintSource.class));
    }

    public static String fromRequest(String input) {
        return TAINTING.newTaintedString(input,
                new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION));
    }

    // the rules of the backend's type, parsed from an ARMR file
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void apply(ArmrRulesBackend backend, ArmrRuleType type, String rules) throws Exception {
        File file = File.createTempFile("sinks", ".armr");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "app(\"sinks\"):\n requires(version: ARMR/2.8)\n" + rules + "endapp\n");
        List<ArmrRule> typed = new ArrayList<ArmrRule>();
        for (ArmrRule rule : ArmrRuleReader.readAllRules(
                new ArmrSourceArmrAppReader(List.<ArmrSource>of(new FileArmrSource(file))).readApps())) {
            if (rule.getRuleType() == type) {
                typed.add(rule);
            }
        }
        backend.applyRules(typed);
        EVENTS.clear();
    }
}
