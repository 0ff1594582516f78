package valvirel.core.policy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import renlera.api.core.ArmrApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import valvirel.core.events.cef.CefEvent;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.engine.DefaultSystemEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.VMLog;
import valvirel.core.privileges.PrivilegedContextController;

import static org.junit.jupiter.api.Assertions.*;

class ArmrPolicyLoaderTest {

    @BeforeAll
    static void configureLog() {
        VMLog.configureInstance(null, 0, null);
    }

    @TempDir
    File tmp;

    private final List<CefEvent> events = new CopyOnWriteArrayList<>();
    private final List<List<String>> appliedPolicies = new CopyOnWriteArrayList<>();

    private static String mod(String name) {
        return "app(\"" + name + "\"):\n  requires(version: ARMR/2.8)\n  dns(\"d\"):\n    lookup(\"a.com\")\n    protect()\n  enddns\nendapp\n";
    }

    private File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File zip(File file, String... entriesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entriesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(entriesAndTexts[i]));
                out.write(entriesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private ArmrPolicyLoader loader(File rulesFile, File rulesDir) {
        PolicyDir dir = rulesDir == null ? null : new PolicyDir(rulesDir.getAbsolutePath(), SystemEventService.NOOP);
        return new ArmrPolicyLoader(new PolicyConfiguration(rulesFile, dir),
                new DefaultSystemEventService((event, highFrequency) -> events.add(event), "Sentinel Agent", "1", "Engine"),
                new PrivilegedContextController() {
                    public boolean isInsidePrivilegedContext() { return false; }
                    public void startPrivilegedContext() { }
                    public void endPrivilegedContext() { }
                },
                apps -> {
                    List<String> names = new ArrayList<>();
                    for (ArmrApp app : apps) {
                        names.add(app.getAppName().toString());
                    }
                    appliedPolicies.add(names);
                    return !names.isEmpty();
                },
                false);
    }

    private static boolean isLinkTo(Path fd, Path file) {
        try {
            return Files.readSymbolicLink(fd).equals(file);
        } catch (IOException closedMeanwhile) {
            return false;
        }
    }

    private List<String> messages(CefEventType type) {
        List<String> messages = new ArrayList<>();
        for (CefEvent event : events) {
            if (event.getCefEventType() == type) {
                messages.add(event.getExtensions().get("file") + " " + event.getExtensions().get("msg"));
            }
        }
        return messages;
    }

    @Test
    void loadsRulesFileZipAndDirectoryAndReportsTheBrokenFile() throws Exception {
        File rulesFile = write(new File(tmp, "rules.armr"), mod("local"));
        File dir = new File(tmp, "rules.d");
        assertTrue(dir.mkdir());
        write(new File(dir, "a.armr"), mod("from dir"));
        File broken = write(new File(dir, "broken.armr"), "app(\"b\"):\n  requires(version: ARMR/2.8)\n  sql(\"s\") oops\n");
        zip(new File(dir, "more.zip"), "nested/c.armr", mod("from zip"), "readme.txt", "x");
        write(new File(dir, "bad.zip"), "PK\u0003\u0004 not a zip");
        write(new File(dir, "notes.txt"), "x");

        loader(rulesFile, dir).reloadAndApplyRules();

        assertEquals(1, appliedPolicies.size());
        assertTrue(appliedPolicies.get(0).containsAll(List.of("local", "from dir", "from zip")), appliedPolicies.toString());
        assertEquals(List.of(broken.getAbsolutePath() + " line 3: expected ':' but found 'oops'"), messages(CefEventType.SYNTAX_ERROR));
        assertEquals(List.of("null New ARMR policy has been applied"), messages(CefEventType.RELOAD_RULES));
    }

    @Test
    void loadsAZipRulesFile() throws Exception {
        File zip = zip(new File(tmp, "rules.zip"), "a/b/one.armr", mod("zipped"), "two.armr", "broken");

        loader(zip, null).reloadAndApplyRules();

        assertEquals(List.of(List.of("zipped")), appliedPolicies);
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) { // the archive is closed once read
            final Path archive = zip.toPath().toRealPath();
            assertFalse(open.anyMatch(fd -> isLinkTo(fd, archive)));
        }
        assertEquals(List.of(zip.getAbsolutePath() + "::two.armr line 1: expected app but found 'broken'"),
                messages(CefEventType.SYNTAX_ERROR));
    }

    @Test
    void autoreloadAppliesTheEditedRulesFile() throws Exception {
        File rulesFile = write(new File(tmp, "rules.armr"), mod("first"));
        ArmrPolicyLoader loader = loader(rulesFile, null);
        loader.reloadAndApplyRules();
        new PolicyUpdaterService(loader, 1).start();

        write(rulesFile, mod("second") + "\n");
        assertTrue(rulesFile.setLastModified(rulesFile.lastModified() + 2000));
        for (int i = 0; i < 50 && appliedPolicies.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(List.of("first"), List.of("second")), appliedPolicies);
    }
}
