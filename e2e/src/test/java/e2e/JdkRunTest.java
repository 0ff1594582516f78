package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J1, J19: a program using collections, regex, reflection, streams, lambdas, class loading and serialization runs
 * under the agent as without it, and com.obnonex.LogCompilation dumps the rewritten classes.
 */
class JdkRunTest {

    @Test
    void programBehavesAsWithoutTheAgentAndRewrittenClassesAreDumped(@TempDir Path dumps) throws Exception {
        final AgentRun plain = AgentRun.exec(Arrays.asList(AgentRun.JAVA, "-cp", System.getProperty("java.class.path"), "e2e.apps.JdkApp"), 60);
        final AgentRun protectedRun = AgentRun.run("e2e.apps.JdkApp", "-Dcom.obnonex.ControllerPresent=false",
                "-Dcom.obnonex.LogCompilation=dir=" + dumps);

        assertEquals(0, protectedRun.exitCode, protectedRun.toString());
        assertFalse(protectedRun.output.contains("VerifyError"), protectedRun.toString());
        assertEquals(resultLine(plain), resultLine(protectedRun), protectedRun.toString());
        try (Stream<Path> files = Files.walk(dumps)) {
            assertTrue(files.anyMatch(p -> p.toString().endsWith(".class")), "no class dumped in " + dumps);
        }
    }

    private static String resultLine(final AgentRun run) {
        return Arrays.stream(run.output.split("\\R")).filter(l -> l.startsWith("result ")).findFirst().orElse(run.output);
    }
}
