package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J16: library(...) rules decide each native library load of the program, by the name given to loadLibrary or the
 * path given to load, before it loads: protect refuses it, detect logs it, and a library with no rule loads from
 * the program's own java.library.path.
 */
class LibraryRulesTest {

    static final String LIBRARY_RULES = "app(\"Natives\"):\n  requires(version: ARMR/2.8)\n"
            + "  library(\"No PKCS11\"):\n    load(\"j2pkcs11\")\n    protect(message: \"PKCS11 wrapper refused\")\n  endlibrary\n"
            + "  library(\"Watch attach\"):\n    load(\"attach\")\n    detect(message: \"attach loaded\")\n  endlibrary\nendapp\n";

    @Test
    void deniedLibrariesAreRefusedWatchedOnesLoggedAndOthersLoad(@TempDir Path dir) throws Exception {
        final Path jdkLib = Path.of(System.getProperty("java.home"), "lib");
        final Path libraryPath = Files.createDirectory(dir.resolve("libs"));
        Files.copy(jdkLib.resolve(System.mapLibraryName("attach")), libraryPath.resolve(System.mapLibraryName("own")));
        final Path rules = Files.writeString(dir.resolve("rules.armr"), LIBRARY_RULES);
        final Path log = dir.resolve("security.log");

        final AgentRun run = AgentRun.run("e2e.apps.LibraryApp", "-Dcom.obnonex.ControllerPresent=false",
                "-Dcom.obnonex.rules.local=" + rules, "-Dcom.obnonex.log.file=" + log, "-Djava.library.path=" + libraryPath);

        final String pkcs11 = jdkLib.resolve(System.mapLibraryName("j2pkcs11")).toString();
        final String attach = jdkLib.resolve(System.mapLibraryName("attach")).toString();
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("refused j2pkcs11: Loading of native library j2pkcs11 is not allowed"), run.toString());
        assertTrue(run.output.contains("refused " + pkcs11 + ": "), run.toString());
        assertTrue(run.output.contains("loaded attach\nloaded " + attach + "\nloaded own\n"), run.toString());
        final String events = Files.readString(log);
        assertTrue(events.contains("|No PKCS11|Execute Rule|") && events.contains("act=protect msg=PKCS11 wrapper refused path=j2pkcs11"), events);
        assertTrue(events.contains("act=protect msg=PKCS11 wrapper refused path=" + pkcs11), events);
        assertTrue(events.contains("act=detect msg=attach loaded path=attach"), events);
        assertTrue(events.contains("act=detect msg=attach loaded path=" + attach), events);
        assertFalse(events.contains("path=own"), events);
    }
}
