package valvirel.core;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.security.CodeSource;

import valvirel.core.utils.ReflectionUtils;

/** Entry point of the core, called reflectively by the boot agent (obnonex.safezone.Loader.startCoreMain). */
public final class Main {

    // by name: BuiltInSelfTest uses Main, which must not link the whole start-up graph
    private static final String AGENT_INITIALIZATION = "valvirel.core.agent.AgentInitialization";

    private Main() {}

    private static void startAgent(Instrumentation instrumentation, String obnonexHome) throws Exception {
        try {
            Class.forName(AGENT_INITIALIZATION).getMethod("start", Instrumentation.class, String.class)
                    .invoke(null, instrumentation, obnonexHome);
        } catch (InvocationTargetException failed) {
            throw ReflectionUtils.deInvoke(failed);
        }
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
