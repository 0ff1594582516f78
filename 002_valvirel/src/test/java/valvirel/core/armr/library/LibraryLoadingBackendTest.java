package valvirel.core.armr.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;
import valvirel.core.armr.ArmrCapabilitiesFactory;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.env.OSInfo;
import valvirel.core.events.armr.DefaultArmrRuleEventService;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.policy.ArmrRules;
import valvirel.core.policy.ArmrRulesBackend;

class LibraryLoadingBackendTest {
    private final List<String> events = new ArrayList<>();

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void apply(String rules) throws Exception {
        File file = File.createTempFile("library", ".armr");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "app(\"libs\"):\n requires(version: ARMR/2.8)\n" + rules + "endapp\n");
        ArmrRulesBackend none = backendRules -> false;
        new ArmrRules(ArmrCapabilitiesFactory.from(new int[][]{{2, 8}}), ArmrRuleSupportStrategy.SUPPORT_ALL,
                new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, new DefaultArmrRuleEventService(
                        Extensions.RESERVED_EXTENSION_KEYS, (event, highFrequency) -> events.add(event.getCefEventType().name()
                        + " " + event.getExtensions().get("act") + " " + event.getExtensions().get("path")),
                        SystemEventService.NOOP)), SystemEventService.NOOP, null, null, OSInfo.LINUX,
                none, none, none, none, none, none, none, none, null, null, null, null)
                .applyArmrApps(new ArmrSourceArmrAppReader(List.<ArmrSource>of(new FileArmrSource(file))).readApps());
        events.clear();
    }

    @Test
    void aDeniedLibraryIsRefusedAndLogged() throws Exception {
        apply(" library(\"no evil\"):\n  load(\"evil\")\n  protect(message: \"evil library\")\n endlibrary\n");

        SecurityException refused = assertThrows(SecurityException.class, () -> LibraryLoadingBackend.checkLoad("evil"));
        assertEquals("Loading of native library evil is not allowed", refused.getMessage());
        LibraryLoadingBackend.checkLoad("good");
        assertEquals(List.of("EXECUTE_RULE protect evil"), events);
    }

    @Test
    void namesPathsAndFileNamesOfALibraryMatchAndTheFirstRuleDecides() throws Exception {
        apply(" library(\"watch\"):\n  load(\"/opt/libwatch.so\", \"libgood.so\")\n  allow()\n endlibrary\n"
                + " library(\"all\"):\n  load(\"watch\", \"good\", \"libevil.so\")\n  detect()\n endlibrary\n");

        LibraryLoadingBackend.checkLoad("/opt/libwatch.so");
        LibraryLoadingBackend.checkLoad("good");
        LibraryLoadingBackend.checkLoad("/usr/lib/libwatch.so");
        LibraryLoadingBackend.checkLoad("evil");
        LibraryLoadingBackend.checkLoad("/tmp/libevil.so");
        LibraryLoadingBackend.checkLoad("/tmp/libevil.so.1");
        assertEquals(List.of("EXECUTE_RULE detect /usr/lib/libwatch.so", "EXECUTE_RULE detect evil",
                "EXECUTE_RULE detect /tmp/libevil.so"), events);
    }
}
