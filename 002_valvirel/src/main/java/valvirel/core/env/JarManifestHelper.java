package valvirel.core.env;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import valvirel.core.Main;

/** Reads the manifest of core.jar. */
public final class JarManifestHelper {

    private JarManifestHelper() {}

    /** @return Implementation-Version of core.jar, or null when the core does not run from a jar */
    public static String getImplementationVersion() throws IOException {
        File agentJar = Main.getAgentJarFile();
        if (agentJar == null || !agentJar.isFile()) {
            return null;
        }
        try (JarFile jar = new JarFile(agentJar)) {
            Manifest manifest = jar.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        }
    }
}
