package valvirel.core;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.security.CodeSource;

import valvirel.core.agent.AgentInitialization;

/** Entry point of the core, called reflectively by the boot agent (obnonex.safezone.Loader.startCoreMain). */
public final class Main {

    private Main() {}

    private static void startAgent(Instrumentation instrumentation, String obnonexHome) throws Exception {
        AgentInitialization.start(instrumentation, obnonexHome);
    }

    /** @return the jar (core.jar) the core classes were loaded from, or null when unknown */
    public static File getAgentJarFile() {
        CodeSource codeSource = Main.class.getProtectionDomain().getCodeSource();
        if (codeSource == null || codeSource.getLocation() == null) {
            return null;
        }
        try {
            return new File(codeSource.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException invalid) {
            return null;
        }
    }
}
