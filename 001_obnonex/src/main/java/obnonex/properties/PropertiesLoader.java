/*
 * Builds the agent's starting property map from two sources: JVM system properties whose names
 * start with "com.obnonex.", and an optional properties file named by the ObnonexProperties system
 * property. Path-valued entries are made absolute, against the working directory for system
 * properties and against the file's own directory for file entries. System properties win on
 * conflicts, and the file's absolute path is recorded in the result when the file was read.
 */
package obnonex.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import obnonex.Messages;
import obnonex.utils.FilePathUtils;

public final class PropertiesLoader {

    /**
     * Resolved once when the class loads, so a later change to user.dir is not seen.
     */
    private static final File USER_DIR = FilePathUtils.normalizedFile(System.getProperty("user.dir"));

    private PropertiesLoader() {
        // Only static methods are offered; the constructor throws even if reached by reflection.
        throw new UnsupportedOperationException();
    }

    public static Map<String, String> loadInitialProperties(File obnonexAgentFile) {
        final Map<String, String> systemProperties = loadSystemProperties();

        final Map<String, String> propertiesFromFile;
        final File obnonexPropertiesFile;
        final String obnonexPropertiesFilePropertyValue =
            systemProperties.get(Property.OBNONEX_PROPERTIES.getExternalName());
        // With no file property set, the result holds system properties alone.
        if (obnonexPropertiesFilePropertyValue == null) {
            // Nothing to load props file for
            obnonexPropertiesFile = null;
            propertiesFromFile = null;
        } else {
            final String obnonexPropertiesFileName = FilePathUtils.normalize(obnonexPropertiesFilePropertyValue);
            // The file is located relative to the working directory captured in USER_DIR, which
            // makes its parent directory usable as a base below.
            obnonexPropertiesFile = FilePathUtils.makeAbsoluteFile(USER_DIR, obnonexPropertiesFileName);
            propertiesFromFile = loadObnonexProperties(obnonexPropertiesFileName, obnonexPropertiesFile);
            // A missing or unreadable file gives null after a message on standard error, and
            // loading carries on with system properties only.
            if (propertiesFromFile != null) {
                trimPropertyValues(propertiesFromFile);
                // Relative paths inside the file resolve against the file's directory, not the
                // working directory.
                makePropertiesAbsolute(obnonexPropertiesFile.getParentFile(), propertiesFromFile);
            }
        }

        final Map<String, String> result = new HashMap<String, String>();
        if (propertiesFromFile != null) {
            result.putAll(propertiesFromFile);
        }

        // System properties override properties file
        result.putAll(systemProperties);

        // Replaces the name given in the system property with the resolved absolute path, but only
        // when the file loaded. On failure the original value survives from the system properties.
        if (propertiesFromFile != null) {
            result.put(Property.OBNONEX_PROPERTIES.getExternalName(), obnonexPropertiesFile.getAbsolutePath());
        }

        return result;
    }

    private static void trimPropertyValues(
        final Map<String, String> propertiesFromFile) {

        for (Map.Entry<String, String> entry : propertiesFromFile.entrySet()) {
            // Properties.load drops leading whitespace from values but keeps trailing whitespace,
            // so this strips what remains at either end.
            entry.setValue(entry.getValue().trim());
        }
        
    }

    //
    // Internals
    //

    private static Map<String, String> loadObnonexProperties(final String fileName, File from) {
        try {
            final FileInputStream fis = new FileInputStream(from);
            try {
                final Properties props = new Properties();
                props.load(fis);
                // The Properties object itself is returned as the map, so later trimming and path
                // rewriting write into it. The cast relies on load producing only String keys and
                // values.
                @SuppressWarnings({ "unchecked", "rawtypes" })
                final Map<String, String> result = (Map)props;
                return result;
            } finally {
                // Closes the stream even when load throws. An IOException from either step is
                // reported by the catch below.
                fis.close();
            }
        } catch (IOException ignored) { // missing or unreadable
            System.err.println(Messages.OBNONEX_ERROR_PREFIX + Messages.invalidObnonexPropertiesFile(fileName));
            return null;
        }
    }

    private static Map<String, String> loadSystemProperties() {
        final Map<String, String> result = new HashMap<String, String>();
        for (Iterator<?> iterator = System.getProperties().entrySet().iterator(); iterator.hasNext();) {
            @SuppressWarnings("unchecked")
            final Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
            // Only keys with the "com.obnonex." prefix are kept, so unrelated JVM properties never
            // enter the result.
            if (Property.isExternalNameOfObnonexProperty(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        // Relative file names in the System properties are resolved
        // against the working directory

        makePropertiesAbsolute(USER_DIR, result);

        return result;
    }

    private static void makePropertiesAbsolute(final File baseDir, final Map<String, String> properties) {
        // A null map, as from a failed file load, is simply skipped.
        if (properties == null) {
            return;
        }

        // Only keys listed in PROPERTIES_WITH_PATHS are rewritten; other values stay as written
        // even if they look like paths.
        for (String property: ObnonexProperties.PROPERTIES_WITH_PATHS) {
            final String propValue = properties.get(property);
            if (propValue != null) {
                properties.put(property, FilePathUtils.makeAbsolute(baseDir, propValue));
            }
        }
    }

}
