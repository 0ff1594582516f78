package valvirel.core.deserial;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import renlera.api.core.ArmrApp;
import renlera.api.marshal.ArmrMarshal;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.events.armr.DefaultArmrRuleEventService;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;

/** Test support: a DeserialBackend given the marshal rules of an ARMR text; events are "type act reason". */
public final class MarshalRules {
    private MarshalRules() {
    }

    public static DeserialBackend apply(String rules, int maxRead, List<String> events) throws Exception {
        File file = File.createTempFile("marshal", ".armr");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "app(\"marshal\"):\n requires(version: ARMR/2.8)\n" + rules + "endapp\n");
        ArmrRuleServices services = new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, new DefaultArmrRuleEventService(
                Extensions.RESERVED_EXTENSION_KEYS, (event, highFrequency) -> events.add(event.getCefEventType().name()
                + " " + event.getExtensions().get("act") + " " + event.getExtensions().get("reason")), SystemEventService.NOOP));
        DeserialBackend backend = new DeserialBackend(false, services, new String[] {"file"}, new DeserialConfiguration(maxRead));
        List<ArmrMarshal> marshalRules = new ArrayList<>();
        for (ArmrApp app : new ArmrSourceArmrAppReader(List.<ArmrSource>of(new FileArmrSource(file))).readApps()) {
            app.getRules().forEach(rule -> marshalRules.add((ArmrMarshal) rule));
        }
        backend.applyRules(marshalRules);
        return backend;
    }
}
