package obnonex.safezone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import obnonex.Messages;
import obnonex.configuration.JreConfiguration;
import obnonex.properties.Encryption;
import obnonex.properties.ObnonexProperties;
import obnonex.utils.FilePathUtils;
import obnonex.utils.ManifestUtils;

/**
 * Manages the early agent configuration.
 *
 */
public final class Configuration {
    /**
     * Obnonex jar file name.
     */
    public static final String OBNONEX_JAR = "obnonex.jar";

    /**
     * The attribute in the jar manifest containing the creation timestamp.
     */
    public static final String CREATION_TIMESTAMP = "Creation-Timestamp";

    /**
     * The default jar manifest property giving the implementation vendor name.
     */
    private static final String IMPLEMENTATION_VENDOR = "Implementation-Vendor";

    /**
     * The default jar manifest property giving the implementation title.
     */
    private static final String IMPLEMENTATION_TITLE = "Implementation-Title";

    static final String IMPLEMENTATION_VERSION = "Implementation-Version";
    static final String ARMR_VERSIONS = "ARMR-Versions";

    /**
     * The agent boot timestamp which will be unique (assuming no high speed
     * restarts). This is added to console log subdirectory file names to avoid
     * collisions.
     */
    protected static final long AGENT_BOOT_TIME_STAMP = System.currentTimeMillis();

    /**
     * The replication jar file name.
     */
    static final String CORE_JAR_FILENAME = "core.jar";

    public static final String TRAMPOLINES_JAR_FILE_NAME = "core-t.jar";

    /** The agent's standard output stream. */
    private static PrintStream stdOut;

    /** The agent's standard error stream. */
    private static PrintStream stdErr;

    static {
        // Captured at class initialisation, before initConsoleLogging replaces System.out and
        // System.err. The copying streams therefore wrap the real console streams.
        stdOut = System.out;
        stdErr = System.err;
    }

    /**
     * Performs early configuration of the agent: sets up the console log and
     * logs information about the host JVM.
     *
     * @return the given logger.
     */
    static Logger init(Logger logger, ObnonexProperties obnonexProperties, String pid) {
        // Runs before the config lines below. Console logger output reads
        // Configuration.getSystemErr(), so once a console log is set up these lines are copied
        // into its file as well.
        initConsoleLogging(obnonexProperties, logger, pid);

        logger.config("Host JVM version:             " + JreConfiguration.getJavaVersion());
        logger.config("java.vm.name:                 " + System.getProperty("java.vm.name"));
        logger.config("java.vm.vendor:               " + System.getProperty("java.vm.vendor"));
        logger.config("java.vm.version:              " + System.getProperty("java.vm.version"));
        logger.config("java.vm.specification.name:   " + System.getProperty("java.vm.specification.name"));
        logger.config("java.vm.specification.vendor: " + System.getProperty("java.vm.specification.vendor"));
        logger.config("sun.boot.class.path:          " + System.getProperty("sun.boot.class.path"));

        return logger;
    }

    /**
     * Initialises the console log. The ConsoleLog property value, specifies the
     * log file name or directory. If this is a directory, then the log file is
     * created in that subdirectory, and a timestamp and process ID are part
     * of the file name.
     */
    private static void initConsoleLogging(ObnonexProperties props, Logger logger, String pid) {
        String consoleLogFileOrDirName = props.getObnonexProperty("ConsoleLog");
        // With no ConsoleLog property the streams stay as they are, and System.out and System.err
        // are not replaced.
        if (consoleLogFileOrDirName == null) {
            return;
        }

        File consoleLogFileOrDir = new File(consoleLogFileOrDirName);
        String consoleLog;

        // An existing directory gets a per-process file, for example
        // console_ts1700000000000_pid4242.log. Any other value is used as the file path itself.
        if (consoleLogFileOrDir.exists() && consoleLogFileOrDir.isDirectory()) {
            consoleLog = new File(consoleLogFileOrDirName, "console_ts" + AGENT_BOOT_TIME_STAMP + "_pid" + pid + ".log").getAbsolutePath();
        } else {
            consoleLog = consoleLogFileOrDirName;
        }

        // The originals are kept so a failure below can fall back to them.
        PrintStream originalStdOut = stdOut;
        PrintStream originalStdErr = stdErr;

        try {
            // The file is opened in append mode. Both streams share this one FileOutputStream, so
            // stdout and stderr interleave in the same file. Autoflush is on for both print
            // streams.
            FileOutputStream fout = new FileOutputStream(consoleLog, true);
            stdOut = new PrintStream(new CopyingOutputStream(originalStdOut, fout), true);
            stdErr = new PrintStream(new CopyingOutputStream(originalStdErr, fout), true);
        } catch (Exception failed) {
            // On failure nothing is copied to a file. The agent streams stay the console originals
            // and a warning is logged.
            stdOut = originalStdOut;
            stdErr = originalStdErr;

            logger.warning(Messages.warnConsoleLogInitialization(failed));
        }

        // Runs on both the success and the failure path. After a failure it installs the original
        // streams again.
        System.setOut(stdOut);
        System.setErr(stdErr);
    }

    /**
     * Returns the location of the obnonex.jar file.
     *
     * @return the location.
     */
    public static File getObnonexJar() {
        // The boot class path is tried first. The system class loader lookup is only used when
        // that yields null.
        File obnonexJar = getObnonexJarFromBootstrapClassPath();
        if (obnonexJar != null) {
            return obnonexJar;
        } else {
            return getObnonexJarFromSystemClassLoader();
        }
    }

    /**
     * Returns the location of the obnonex.jar file from the bootstrap class
     * loader, or {@code null} if the obnonex.jar was not in the boot class
     * path. We assume that if the obnonex.jar is in the boot class path, it was
     * loaded by the boot class loader.
     *
     * @return the location of the obnonex.jar file from the bootstrap class
     *         loader, or {@code null}.
     */
    private static File getObnonexJarFromBootstrapClassPath() {
        // The property is absent on JVMs from Java 9 on, which leads straight to the system class
        // loader lookup.
        String bootPath = System.getProperty("sun.boot.class.path");
        if (bootPath == null) {
            return null;
        }

        // getClassLoader() returns null only for classes defined by the bootstrap loader.
        ClassLoader loader = Configuration.class.getClassLoader();
        if (loader != null) {
            return null; // not loaded by the bootstrap class loader: the system class loader has it
        }

        String[] paths = bootPath.split(File.pathSeparator);
        // Both separators are accepted, so an entry ending in "\obnonex.jar" or "/obnonex.jar"
        // matches on Windows.
        final String osPath = File.separator + OBNONEX_JAR;
        final String posixPath = "/".concat(OBNONEX_JAR);

        // From the list of paths, return the path which ends with obnonex.jar.
        for (String path : paths) {
            if (path.endsWith(osPath) || path.endsWith(posixPath)) {
                return FilePathUtils.normalizedFile(path);
            }
        }

        // We are loaded from bootstrap class path, but not from obnonex.jar
        return null;
    }

    /**
     * Returns the file from the system class loader.
     *
     * @return the file from the system class loader.
     */
    private static File getObnonexJarFromSystemClassLoader() {
        // Find the system class loader and use it to find the
        // Configuration class. We want to find the class
        // the system class loader is managing.
        final String OBNONEX_SAFEZONE_CONFIGURATION_CLASS = "obnonex/safezone/Configuration.class";

        ClassLoader loader = ClassLoader.getSystemClassLoader();
        // Assumes a jar URL such as
        // jar:file:/opt/agent/obnonex.jar!/obnonex/safezone/Configuration.class. The substring
        // from "file:" up to '!' leaves file:/opt/agent/obnonex.jar. The resource must exist and
        // its URL must contain '!'.
        URL url = loader.getResource(OBNONEX_SAFEZONE_CONFIGURATION_CLASS);

        String urlString = url.toString();

        // Trim everything other than file:... (and drop the class name)
        urlString = urlString.substring(urlString.indexOf("file:"), urlString.indexOf('!'));

        // A string that does not form a valid URL or URI gives null.
        try {
            url = new URL(urlString);
            return new File(url.toURI());
        } catch (MalformedURLException ex) {
            // Do nothing, and return null.
        } catch (URISyntaxException ex) {
            // Do nothing, and return null.
        }

        return null;
    }

    static String getValvirelJarFilename() {
        return CORE_JAR_FILENAME; // default
    }

    /**
     * Logs the Implementation-Title, Implementation-Version and
     * Implementation-Vendor attributes of the replication jar manifest.
     *
     * @param logger the logger to which the logging is done.
     * @param manifest the jar manifest attributes.
     * @param valvirelJarFileName the name of the jar file.
     */
    static void logHostInfo(Logger logger, Map<String, String> manifest, String valvirelJarFileName) {
        // Version and vendor only appear inside the quoted title. Without a title only the jar
        // file name follows "Obnonex API is ".
        String implTitle = manifest.get(IMPLEMENTATION_TITLE);
        String implVersion = manifest.get(IMPLEMENTATION_VERSION);
        String implVendor = manifest.get(IMPLEMENTATION_VENDOR);

        StringBuilder info = new StringBuilder("Obnonex API is ");

        if (implTitle != null) {
            info.append("\"").append(implTitle);
            if (implVersion != null) {
                info.append(" version ").append(implVersion);
            }
            if (implVendor != null) {
                info.append(", ").append(implVendor);
            }
            info.append("\" at ");
        }

        info.append(valvirelJarFileName);

        logger.config(info.toString());
    }

    static Map<String, String> getValvirelJarManifestValues(File valvirelFile, Logger logger) {
        try {
            return ManifestUtils.getManifest(valvirelFile);
        } catch (Exception e) {
            // Any exception while reading the manifest is passed to Loader.bootErrorAndHalt. Null
            // is returned only if that call comes back.
            Loader.bootErrorAndHalt(logger, Messages.UNABLE_TO_READ_ARMR_VERSION_INFO);
        }

        return null;
    }

    /**
     * Logs boot info through the given logger.
     */
    static void logBootInfo(Logger logger, File obnonexJarFile, ObnonexProperties obnonexProperties) {
        logger.config(Messages.banner(Messages.getCreationYear(obnonexJarFile)));

        // Print host Java information associated with host.
        StringBuilder sb = new StringBuilder();
        sb.append("java version \"").append(System.getProperty("java.version")).append("\"\n");
        logger.config(sb.toString());
        sb.setLength(0);
        sb.append(System.getProperty("java.runtime.name")).append(" (build ");
        sb.append(System.getProperty("java.runtime.version")).append(")\n");
        logger.config(sb.toString());
        sb.setLength(0);
        sb.append(System.getProperty("java.vm.name"));
        // Integer division truncates, for example 268435456 bytes / 1048576 = 256 MB. The heap
        // part is left out when maxMemory is not positive.
        long heap = Runtime.getRuntime().maxMemory();
        if (heap > 0) {
            sb.append(", ").append(heap / (1024 * 1024)).append(" MB heap");
        }
        sb.append(" (build ").append(System.getProperty("java.vm.version"));
        String info = System.getProperty("java.vm.info");
        if (info != null) {
            sb.append(", ").append(info);
        }
        sb.append(")\n");
        logger.config(sb.toString());
        sb.setLength(0);

        sb.append(System.getProperty("os.name")).append(" version ");
        sb.append(System.getProperty("os.version")).append(", ");
        sb.append(Runtime.getRuntime().availableProcessors()).append("x ");
        sb.append(System.getProperty("os.arch")).append(" processor(s)\n");
        logger.config(sb.toString());
        sb.setLength(0);

        // Specification title and version come from the package's manifest attributes. Absent
        // attributes are printed as "null".
        Package obnonexInfo = Loader.class.getPackage();
        sb.append(obnonexInfo.getSpecificationTitle()).append(" version \"");
        sb.append(obnonexInfo.getSpecificationVersion()).append("\"\n");
        logger.config(sb.toString());
        sb.setLength(0);

        sb.append(new Date());
        sb.append(", started from: ").append(System.getProperty("java.home"));
        sb.append("\n");
        logger.config(sb.toString());
        sb.setLength(0);

        Map<String, String> env = System.getenv();
        int count = 1;
        for (String key : env.keySet()) {
            // Values pass through maskEncryptedText before they are logged. Numbering starts at 1.
            sb.append("Environment variable ").append(count++).append(": ").append(key).append('=').append(Encryption.maskEncryptedText(env.get(key)));
            logger.config(sb.toString());
            sb.setLength(0);
        }

        if (VMManagementHelper.probeJavaVM(obnonexProperties)) {
            count = 1;
            for (String s : VMManagementHelper.getVmArguments(logger)) {
                sb.append("Command argument ").append(count++).append(": ");

                // Splits on the first '=' only, so for "-Dkey=a=b" the value "a=b" is masked.
                // Arguments without '=' are logged unchanged.
                String[] sList = s.split("=", 2);
                if (sList.length == 2) {
                    sb.append(sList[0]).append('=').append(Encryption.maskEncryptedText(sList[1]));
                } else {
                    sb.append(s);
                }

                logger.config(sb.toString());
                sb.setLength(0);
            }
        } else {
            logger.config("Command arguments: <disabled> (com.obnonex.ProbeJavaVM=false)");
        }

        Enumeration<?> enumerator = obnonexProperties.propertyNames();
        count = 1;
        while (enumerator.hasMoreElements()) {
            // Property names are expected to be Strings. Any other key type fails this cast.
            String prop = (String) enumerator.nextElement();
            sb.append("Agent property ").append(count++).append(": ").append(prop).append('=').append(Encryption.maskEncryptedText(obnonexProperties.getProperty(prop))).append("\n");
            logger.config(sb.toString());
            sb.setLength(0);
        }
    }

    /**
     * Returns the agent's standard output stream, which also copies to the
     * console log when one is configured.
     * @see #getSystemErr()
     */
    public static PrintStream getSystemOut() {
        return stdOut;
    }

    /**
     * Returns the agent's standard error stream, which also copies to the
     * console log when one is configured.
     * @see #getSystemOut()
     */
    public static PrintStream getSystemErr() {
        return stdErr;
    }
}
