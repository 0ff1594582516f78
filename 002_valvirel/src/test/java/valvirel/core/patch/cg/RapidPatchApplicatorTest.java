package valvirel.core.patch.cg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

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

class RapidPatchApplicatorTest {
    static class Target {
    }

    private final List<String> events = new ArrayList<>();
    private ClassFileTransformer transformer;
    private ClassDefinition[] redefined;

    // Target is already loaded: it is redefined from its class file and the transformer then swaps in the patch
    private final Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{Instrumentation.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "addTransformer": transformer = (ClassFileTransformer) args[0]; return null;
                    case "getAllLoadedClasses": return new Class<?>[]{String.class, Target.class};
                    case "isModifiableClass": return true;
                    case "redefineClasses": redefined = (ClassDefinition[]) args[0]; return null;
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });

    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean apply(String rules) throws Exception {
        File file = File.createTempFile("rapid", ".armr");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "app(\"rapid\"):\n requires(version: ARMR/2.8)\n" + rules + "endapp\n");
        DefaultArmrRuleEventService ruleEvents = new DefaultArmrRuleEventService(Extensions.RESERVED_EXTENSION_KEYS,
                (event, highFrequency) -> events.add(event.getCefEventType().name() + " "
                        + event.getExtensions().getOrDefault("reason", event.getExtensions().get("outcome"))),
                SystemEventService.NOOP);
        ArmrRulesBackend none = backendRules -> false;
        RapidPatchApplicator applicator = new RapidPatchApplicator(ruleEvents,
                CoarseGrainedPatchService.createAndInstall(inst, CombinedPatchSensor.NOOP, Collections.emptyList()));
        return new ArmrRules(ArmrCapabilitiesFactory.from(new int[][]{{2, 8}}), ArmrRuleSupportStrategy.SUPPORT_ALL,
                new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, ruleEvents), SystemEventService.NOOP, null, null,
                OSInfo.LINUX, none, none, none, none, none, none, none, applicator, null, null, null, null)
                .applyArmrApps(new ArmrSourceArmrAppReader(List.<ArmrSource>of(new FileArmrSource(file))).readApps());
    }

    private static byte[] classFile(Class<?> type) throws Exception {
        try (InputStream in = type.getResourceAsStream(type.getName().replaceAll(".*\\.", "") + ".class")) {
            return in.readAllBytes();
        }
    }

    @Test
    void aRapidPatchReplacesTheClassFileOfItsClass() throws Exception {
        byte[] patched = classFile(RapidPatchApplicatorTest.class);
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(patched);
        }

        assertTrue(apply(" rapidpatch(\"fix\"):\n  class(\"" + Target.class.getName() + "\", data: \""
                + Base64.getEncoder().encodeToString(gzipped.toByteArray()) + "\")\n endrapidpatch\n"));

        assertEquals(List.of("LOAD_RULE success", "LINK_RULE success"), events);
        assertSame(Target.class, redefined[0].getDefinitionClass());
        assertEquals(1, redefined.length);
        String slashName = Target.class.getName().replace('.', '/');
        assertArrayEquals(patched, transformer.transform(null, slashName, Target.class, null, redefined[0].getDefinitionClassFile()));
        assertNull(transformer.transform(null, "java/lang/String", String.class, null, new byte[0]));
    }

    @Test
    void aCorruptPayloadIsALinkError() throws Exception {
        assertFalse(apply(" rapidpatch(\"truncated\"):\n  class(\"com.acme.Foo\", data: \"H4sIAAAA\")\n endrapidpatch\n"
                + " rapidpatch(\"not base64\"):\n  class(\"com.acme.Bar\", data: \"#!\")\n endrapidpatch\n"));

        assertEquals(List.of("LINK_RULE Failed to decompress Rapid Patch class 'com.acme.Foo'",
                "LINK_RULE Failed to extract Rapid Patch class 'com.acme.Bar'"), events.subList(2, 4));
        assertNull(redefined);
    }
}
