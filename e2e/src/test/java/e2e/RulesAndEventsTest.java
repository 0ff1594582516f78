package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J1, J6, J7: the core starts under -javaagent, loads the rules of a file and a directory (a broken file in it is
 * reported while the good ones load) and writes the rule events as CEF lines to the security log file.
 */
class RulesAndEventsTest {

    static final String SQL_RULE = "app(\"Shop\"):\n  requires(version: ARMR/2.8)\n"
            + "  sql(\"Injection\"):\n    vendor(any)\n    input(http)\n    injection(successful-attempt)\n    protect()\n  endsql\nendapp\n";

    @Test
    void rulesLoadAndEventsReachTheLogFile(@TempDir Path dir) throws Exception {
        final Path rules = Files.writeString(dir.resolve("rules.armr"), SQL_RULE);
        final Path rulesDir = Files.createDirectory(dir.resolve("rules.d"));
        Files.writeString(rulesDir.resolve("good.armr"), SQL_RULE.replace("Shop", "Store"));
        Files.writeString(rulesDir.resolve("broken.armr"), "app(\"Broken\"):\n  requires(version: ARMR/2.8)\n  sql(\"x\"\n");
        final Path log = dir.resolve("security.log");

        final AgentRun run = AgentRun.run("e2e.apps.HelloApp", "-Dcom.obnonex.ControllerPresent=false",
                "-Dcom.obnonex.rules.local=" + rules, "-Dcom.obnonex.rules.dir=" + rulesDir, "-Dcom.obnonex.log.file=" + log);

        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("hello from the application"), run.toString());
        final String events = Files.readString(log);
        assertTrue(events.contains("CEF:0|ARMR:ARMR|Shop|2.8|Injection|Load Rule|"), events);
        assertTrue(events.contains("CEF:0|ARMR:ARMR|Store|2.8|Injection|Load Rule|"), events);
        assertTrue(events.contains("Syntax Error") && events.contains("broken.armr"), events);
    }
}
