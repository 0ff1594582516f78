package e2e;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program the way a user does: java -javaagent:dist/obnonex.jar [-D...] -cp test-classes MainClass.
 */
final class AgentRun {

    static final File DIST = new File(System.getProperty("dist.dir", "../dist"));
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    final int exitCode;
    final String output;

    private AgentRun(final int exitCode, final String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    static AgentRun run(final String mainClass, final String... settings) throws Exception {
        final List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-javaagent:" + new File(DIST, "obnonex.jar").getAbsolutePath()));
        command.addAll(Arrays.asList(settings));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
        return exec(command, 120);
    }

    static AgentRun exec(final List<String> command, final int timeoutSeconds) throws IOException, InterruptedException {
        final File out = File.createTempFile("agent-run", ".log");
        out.deleteOnExit();
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        return new AgentRun(process.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "exit " + exitCode + ":\n" + output;
    }
}
