package valvirel.core.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renlera.api.core.ArmrRuleType;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.nio.NioTrampolineImpl;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.Rewriting;
import valvirel.core.recompiler.logging.ClassToDisk;

class FileProtectionTest {
    private static final String APP = "valvirel.core.file.app.FileApp";
    private static String dir;
    private static Rewriting app;

    @BeforeAll
    static void protect() throws Exception {
        dir = Files.createTempDirectory("files").toFile().getCanonicalPath();
        new File(dir, "sub").mkdir();
        Files.writeString(new File(dir, "open.txt").toPath(), "open");
        Files.writeString(new File(dir, "secret.txt").toPath(), "secret");
        FileProtectionBackend files = new FileProtectionBackend(SinkRules.SERVICES, false, SystemEventService.NOOP,
                SinkRules.TAINTING, SinkRules.TAINTING, new StandaloneContextController(), false);
        ProcessRuleBackend processes = new ProcessRuleBackend(SinkRules.SERVICES, false, SystemEventService.NOOP,
                SinkRules.TAINTING, SinkRules.TAINTING, false);
        SinkRules.apply(files, ArmrRuleType.FILESYSTEM,
                " filesystem(\"up\"):\n  traversal(relative, absolute)\n  input(http)\n  protect()\n endfilesystem\n"
                + " filesystem(\"secrets\"):\n  read(\"" + dir + "/secret*\")\n  detect()\n endfilesystem\n"
                + " filesystem(\"requested\"):\n  read(\"*\")\n  input(http)\n  detect()\n endfilesystem\n"
                + " filesystem(\"uploads\"):\n  write(\"*\")\n  input(http)\n  protect()\n endfilesystem\n");
        HookRegistry registry = new HookRegistry(null, null);
        PathTraversalBackend traversal = new PathTraversalBackend(SinkRules.TAINTING, files);
        registry.addLegacyTrampolineHooks(new FileTrampolineImpl(SinkRules.BOOTED, traversal, files, processes,
                new DeserialBackend(false, SinkRules.SERVICES, new String[0], new DeserialConfiguration(1000))));
        registry.addLegacyTrampolineHooks(new NioTrampolineImpl(traversal, files));
        app = new Rewriting("valvirel.core.file.app.", ClassToDisk.configure(new String[0]),
                new FileConstructorConsumerFactory(), new InvokeHookConsumerFactory(registry));
    }

    @Test
    void aTaintedTraversalIsRefusedAndADeniedFileIsLogged() throws Exception {
        SinkRules.EVENTS.clear();
        InvocationTargetException refused = assertThrows(InvocationTargetException.class,
                () -> app.call(APP, "read", dir + "/sub", SinkRules.fromRequest("../open.txt")));
        assertEquals(SecurityException.class, refused.getCause().getClass());
        assertEquals("open", app.call(APP, "read", dir + "/sub", "../open.txt"));
        assertEquals("secret", app.call(APP, "read", dir, "secret.txt"));
        assertThrows(InvocationTargetException.class, // no parent: the child is the whole path
                () -> app.call(APP, "read", null, SinkRules.fromRequest(dir + "/open.txt")));

        assertEquals(List.of("protect ../open.txt", "detect " + dir + "/secret.txt", "protect " + dir + "/open.txt"),
                SinkRules.EVENTS);
    }

    @Test
    void nioReadsAndWritesOfATaintedNameAreCheckedByTheFileRules() throws Exception {
        SinkRules.EVENTS.clear();
        assertEquals("open", app.call(APP, "nioRead", dir, SinkRules.fromRequest("open.txt")));
        InvocationTargetException refused = assertThrows(InvocationTargetException.class,
                () -> app.call(APP, "nioWrite", dir, SinkRules.fromRequest("upload.txt")));
        assertEquals(SecurityException.class, refused.getCause().getClass());
        app.call(APP, "nioWrite", dir, "upload.txt");
        assertThrows(InvocationTargetException.class, () -> app.call(APP, "nioRead", dir, SinkRules.fromRequest("../x")));

        assertEquals(List.of("detect " + dir + "/open.txt", "protect " + dir + "/upload.txt", "protect ../x"),
                SinkRules.EVENTS);
    }
}
