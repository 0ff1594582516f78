/*
 * Chooses and builds the concrete TaintStore from four strategies. select() checks whether the
 * taint module is enabled, then the object header tracing flags and host JRE, then whether String,
 * StringBuilder and StringBuffer all hold chars or all hold bytes. Each strategy builds its own
 * store. The three strategies other than OBJECT_HEADER first log a warning that object header
 * tracing is disabled.
 */
package valvirel.core.tainting;

import valvirel.core.agent.secure.SecureModules;
import valvirel.core.config.Flag;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.StringInternals;

enum TaintStoreSelector
{
    OBJECT_HEADER
    {
        @Override
        TaintStore makeTaintStore()
        {
            // Verification runs before the success query so the query sees its outcome; a failure
            // only logs a warning, and the header trace store is still returned.
            FastObjectHeaderAccess.verifyInitialization();
            if (!FastObjectHeaderAccess.wasInitializationSuccessful())
            {
                ConsoleLogger.getInstance().warning("com.obnonex.UseFastObjectHeaderAccess", "Fast header access FAILED");
            }
            return new ObjectHeaderTraceCacheTaintStore();
        }
    },
    NO_METADATA_CHAR_FIELD
    {
        @Override
        TaintStore makeTaintStore()
        {
            warningNoObjectHeaderTracing();
            return new NoMetadataCharFieldTaintStore();
        }
    },
    NO_METADATA_BYTE_FIELD
    {
        @Override
        TaintStore makeTaintStore()
        {
            warningNoObjectHeaderTracing();
            return new NoMetadataByteFieldTaintStore();
        }
    },
    UNSUPPORTED
    {
        @Override
        TaintStore makeTaintStore()
        {
            warningNoObjectHeaderTracing();
            return new UnsupportedTaintStore();
        }
    };

    abstract TaintStore makeTaintStore();

    private static void warningNoObjectHeaderTracing()
    {
        ConsoleLogger.getInstance().warning("com.obnonex.UseObjectHeaderTracing", "Object header tracing is DISABLED");
    }

    static TaintStoreSelector select()
    {
        // A disabled taint module wins over every flag and layout check.
        if (!SecureModules.TAINT.isEnabled())
        {
            return UNSUPPORTED;
        }
        // Header tracing is preferred over either field-based layout whenever it is supported.
        if (isObjectHeaderTracingSupported())
        {
            return OBJECT_HEADER;
        }
        // The char field store needs all three types to be char coded.
        if (StringInternals.CHAR_CODED_STRING && StringInternals.CHAR_CODED_STRING_BUILDER && StringInternals.CHAR_CODED_STRING_BUFFER)
        {
            return NO_METADATA_CHAR_FIELD;
        }
        // The byte field store needs all three types to be byte coded.
        if (!StringInternals.CHAR_CODED_STRING && !StringInternals.CHAR_CODED_STRING_BUILDER && !StringInternals.CHAR_CODED_STRING_BUFFER)
        {
            return NO_METADATA_BYTE_FIELD;
        }

        // Reached only when the three types disagree, for example a byte coded String with a char
        // coded StringBuilder; the mismatch goes to the built-in self test and UNSUPPORTED is
        // used.
        BuiltInSelfTest.TAINTING.failIfEnabled("mixed char[]/byte[] string types");
        return UNSUPPORTED;
    }

    /**
     * Reads the three flags and the host info here so that the private overload decides from its
     * arguments alone.
     */
    static boolean isObjectHeaderTracingSupported()
    {
        return isObjectHeaderTracingSupported(
                Flag.getBoolean("com.obnonex.UseObjectHeaderTracing"),
                JREInfo.getHostInfo(),
                Flag.getBoolean("com.obnonex.UseFastObjectHeaderAccess"),
                Flag.getBoolean("com.obnonex.DetectFastObjectHeaderAccess"));
    }

    private static boolean isObjectHeaderTracingSupported(boolean useObjectHeaderTracing, JREInfo hostInfo, boolean useFastObjectHeaderAccess, boolean detectFastObjectHeaderAccess)
    {
        // With UseObjectHeaderTracing false the answer is false on any host; with it true, an
        // Oracle or OpenJDK host is enough, and any other host needs both fast access flags set.
        return useObjectHeaderTracing
                && (
                hostInfo.isOracle()
                        || hostInfo.isOpenJDK()
                        || (useFastObjectHeaderAccess && detectFastObjectHeaderAccess)
        );
    }
}
