package valvirel.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valvirel.core.ai.logging.Logging;
import valvirel.core.logging.ConsoleLogger;

class FlagTest {

    private Properties savedProperties;
    private PrintStream savedErr;
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final List<String> console = new ArrayList<>();

    @BeforeEach
    void captureOutput() {
        savedProperties = (Properties) System.getProperties().clone();
        savedErr = System.err;
        System.setErr(new PrintStream(err, true));
        ConsoleLogger.setRemotePeer(new Logging() {
            public void severe(Throwable exception) { console.add(exception.toString()); }
            public void severe(String message) { console.add(message); }
            public void warning(String message) { console.add(message); }
            public void info(String message) { console.add(message); }
            public void config(String message) { console.add(message); }
        });
    }

    @AfterEach
    void restore() {
        System.setProperties(savedProperties);
        System.setErr(savedErr);
        ConsoleLogger.setRemotePeer(Logging.NOOP);
    }

    @Test
    void printFlagsFinalShowsTheTableAndUserSettingsAreRecognized() {
        // what a user sets in obnonex.properties; the boot agent exports it as System properties
        System.setProperty("com.obnonex.PrintFlagsFinal", "true");
        System.setProperty("com.obnonex.ObnonexProperties", "/opt/obnonex/obnonex.properties");
        System.setProperty("com.obnonex.ControllerHost", "mc.example");
        System.setProperty("com.obnonex.ControllerPort", "8080");
        System.setProperty("com.obnonex.rules.local", "rules.armr");
        System.setProperty("com.obnonex.log.file", "events.log");
        System.setProperty("com.obnonex.MaxTaintDataFlows", "131072");
        System.setProperty("com.obnonex.debug.log", "vm.log");

        assertTrue(Flag.checkFlags());

        assertEquals("", err.toString());
        assertEquals("[Valvirel Release Flags]", console.get(0));
        assertTrue(console.contains(String.format("%9s %-41s = %-17s {%s} %n", "int", "MaxTaintDataFlows", "131072", "tainting engine")));
        assertTrue(console.contains(String.format("%9s %-41s = %-17s {%s} %n", "boolean", "UseObjectHeaderTracing", "true", "tainting engine")));
    }

    @Test
    void unknownAndDoubleQuotedFlagsAreReported() {
        System.setProperty("com.obnonex.NoSuchFlag", "x");
        System.setProperty("com.obnonex.rules.dir", "\"/opt/rules\"");

        assertFalse(Flag.checkFlags());

        assertTrue(err.toString().contains("com.obnonex.NoSuchFlag"));
        assertTrue(err.toString().contains("com.obnonex.rules.dir"));
        assertTrue(console.isEmpty());
    }
}
