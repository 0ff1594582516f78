package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obnonex.properties.Encryption;
import obnonex.safezone.Logger;

/**
 * J1: java -javaagent:dist/obnonex.jar with a properties file and -D settings.
 */
class BootTest {

    @Test
    void bootLogMergesFileAndSystemPropertiesAndDecryptsEncValues(@TempDir Path dir) throws Exception {
        final File consoleLog = dir.resolve("console.log").toFile();
        final String encryptedLog = "ENC(" + new Encryption(Logger.NOOP).encrypt(consoleLog.getPath()) + ")";
        final Path properties = Files.writeString(dir.resolve("obnonex.properties"),
                "com.obnonex.ControllerPresent=false\ncom.obnonex.agent.name=from-file\ncom.obnonex.ConsoleLog=" + encryptedLog + "\n");

        final AgentRun run = AgentRun.run("e2e.apps.HelloApp",
                "-Dcom.obnonex.ObnonexProperties=" + properties, "-Dcom.obnonex.ShowStart=true", "-Dcom.obnonex.agent.name=from-command");

        assertTrue(run.output.contains("com.obnonex.ControllerPresent=false"), run.toString());
        assertTrue(run.output.contains("com.obnonex.agent.name=from-command"), run.toString());
        assertTrue(run.output.contains("com.obnonex.ConsoleLog=ENC(********)"), run.toString());
        assertFalse(run.output.contains(encryptedLog), run.toString());
        assertTrue(run.output.contains("Activating Obnonex Agent."), run.toString());
        // the core started and the program ran as without the agent
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("hello from the application"), run.toString());
        // the ENC(...) ConsoleLog value was decrypted: the console is copied to the file it names
        assertTrue(consoleLog.isFile() && Files.readString(consoleLog.toPath()).contains("Activating Obnonex Agent."), run.toString());
    }
}
