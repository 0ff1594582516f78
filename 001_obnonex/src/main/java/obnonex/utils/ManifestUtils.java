package obnonex.utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the main attributes of a jar's manifest.
 */
public final class ManifestUtils {

    private ManifestUtils() {
    }

    public static Map<String, String> getManifest(final File jar) throws IOException {
        final Map<String, String> values = new HashMap<String, String>();
        try (JarFile jarFile = new JarFile(jar)) {
            final Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
                    values.put(entry.getKey().toString(), (String) entry.getValue());
                }
            }
        }
        return values;
    }
}
