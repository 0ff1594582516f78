package obnonex.utils;

import java.io.File;
import java.io.IOException;

/**
 * Canonical file paths for the agent home, properties and logs.
 */
public final class FilePathUtils {

    private FilePathUtils() {
    }

    public static String normalize(final File file) {
        try {
            return file.getCanonicalPath();
        } catch (final IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static String normalize(final String path) {
        return normalize(new File(path));
    }

    public static File normalizedFile(final String path) {
        return new File(normalize(path));
    }

    public static File makeAbsoluteFile(final File base, final String path) {
        final File file = new File(path);
        return file.isAbsolute() ? file : new File(base, path);
    }

    public static String makeAbsolute(final File base, final String path) {
        return makeAbsoluteFile(base, path).getPath();
    }
}
