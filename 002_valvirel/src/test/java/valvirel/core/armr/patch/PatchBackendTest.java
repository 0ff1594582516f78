package valvirel.core.armr.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import renlera.java.JavaMethod;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;
import valvirel.core.armr.ArmrCapabilitiesFactory;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.env.OSInfo;
import valvirel.core.events.armr.DefaultArmrRuleEventService;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.policy.ArmrRules;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.recompiler.Rewriting;
import valvirel.core.recompiler.logging.ClassToDisk;

class PatchBackendTest {
    private static final String GREET = " function(\"valvirel.core.armr.patch.app.Greeter.greet(Ljava/util/List;Ljava/lang/String;)Ljava/lang/String;\")\n";

    static {
        new PatchTrampolineImpl();
    }

    private final List<String> events = new ArrayList<>();

    private void apply(String rules) throws Exception {
        File file = File.createTempFile("patch", ".armr");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "app(\"patches\"):\n requires(version: ARMR/2.8)\n" + rules + "endapp\n");
        rules().applyArmrApps(new ArmrSourceArmrAppReader(List.<ArmrSource>of(new FileArmrSource(file))).readApps());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private ArmrRules rules() throws Exception {
        // code blocks compile against <home>/core.jar, here the directory of the compiled core classes
        Path home = Files.createTempDirectory("home");
        Files.createSymbolicLink(home.resolve("core.jar"),
                Path.of(JavaMethod.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        ArmrCodeBlockCompiler compiler = ArmrCodeBlockCompiler.getArmrCodeBlockCompiler(false);
        JavacCompilerLoader.loadJavaCompiler(home.toString(), null, compiler);
        ArmrRulesBackend none = backendRules -> false;
        BootCheck starting = new BootCheck() {
            public boolean isBooted() {
                return false;
            }

            public boolean isNotBooted() {
                return true;
            }
        };
        return new ArmrRules(ArmrCapabilitiesFactory.from(new int[][]{{2, 8}}), ArmrRuleSupportStrategy.SUPPORT_ALL,
                new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, new DefaultArmrRuleEventService(
                        Extensions.RESERVED_EXTENSION_KEYS, (event, highFrequency) -> events.add(event.getCefEventType().name()
                        + " " + event.getExtensions().get("outcome") + " " + event.getExtensions().get("reason")),
                        SystemEventService.NOOP)), SystemEventService.NOOP, null, null, OSInfo.LINUX,
                none, none, none, none, none, none, none, none, starting, getClass().getClassLoader(), compiler,
                CodeBlockLogger.instance());
    }

    @AfterEach
    void removePatches() throws Exception {
        rules().applyArmrApps(List.of());
    }

    private static Object run(List<Object> log, String name) throws Exception {
        Rewriting app = new Rewriting("valvirel.core.armr.patch.app.", ClassToDisk.configure(new String[0]),
                new PatchRuleConsumerFactory(false));
        try {
            return app.call("valvirel.core.armr.patch.app.Greeter", "run", log, name);
        } catch (InvocationTargetException e) {
            return e.getCause().getMessage();
        }
    }

    @Test
    void theCodeBlockRunsInThePatchedMethodAndChangesWhatItDoes() throws Exception {
        apply(" patch(\"refuse evil\"):\n" + GREET + "  location(entry)\n  code(language: java):\n"
                + "    if (\"evil\".equals(args[1])) { throw new IllegalArgumentException(\"refused by \" + self); }\n"
                + "  endcode\n endpatch\n");

        assertEquals("hello bob", run(new ArrayList<>(), "bob"));
        assertEquals("refused by hello", run(new ArrayList<>(), "evil"));
    }

    @Test
    void exitAndLinePatchesRunWithTheLoaderOfThePatchedClassAndBadCodeBlocksAreNotLinked() throws Exception {
        apply(" patch(\"exit\"):\n" + GREET + "  location(exit)\n  code(language: java):\n"
                + "    ((java.util.List) args[0]).add(\"exit \" + self);\n  endcode\n endpatch\n"
                + " patch(\"line\"):\n" + GREET + "  location(line: 13)\n  code(language: java):\n"
                + "    ((java.util.List) args[0]).add(valvirel.core.armr.patch.CodeBlockTrampoline.currentCodeImplLoader());\n"
                + "  endcode\n endpatch\n"
                + " patch(\"broken\"):\n" + GREET + "  location(entry)\n  code(language: java):\n    x = 1;\n  endcode\n endpatch\n");
        List<Object> log = new ArrayList<>();

        assertEquals("hello bob", run(log, "bob"));
        assertEquals(2, log.size());
        assertTrue(log.get(0) instanceof Rewriting);
        assertEquals("exit hello", log.get(1));
        assertEquals("LINK_RULE success null", events.get(3));
        assertEquals("LINK_RULE success null", events.get(4));
        assertTrue(events.get(5).startsWith("LINK_RULE failure patch cannot be applied: "), events.get(5));
        assertSame(null, CodeBlockTrampoline.currentCodeImplLoader());
    }
}
