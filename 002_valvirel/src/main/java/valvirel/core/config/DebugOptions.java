/*
 * Declares the names of system properties as string constants, each tagged with FlagInfo giving
 * its value type, an optional default and the feature it belongs to. The one computed value,
 * IS_DEBUG, is fixed once at class initialization from whether the user specified the debug log
 * property, and isDebug returns it.
 */
package valvirel.core.config;

/**
 * Collection of options used for debugging agent behaviour and the types of
 * log messages to output. Each String constant field in this class represents a
 * Java property for a specific part of the agent behaviour.
 * 
 *
 */
@Deprecated
public final class DebugOptions {

   // Flag.isSpecifiedByUser(DEBUG_LOG) is preferred over this field.
   private static final boolean IS_DEBUG = Flag.isSpecifiedByUser(DebugOptions.DEBUG_LOG);

   // Flag.isSpecifiedByUser(DEBUG_LOG) is preferred over this method.
   public static boolean isDebug() {
      // The value is cached when the class is initialized, so setting the debug log property later
      // does not change the result.
      return IS_DEBUG;
   }

   /**
    * The string constant, not the field name, is the property that is looked up, so renaming the
    * field keeps existing settings working while changing the text breaks them.
    */
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PATCH_LOGGING)
   public static final String LOG_COMPILATION = "com.obnonex.LogCompilation";
   
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PATCH_LOGGING)
   public static final String COARSE_GRAINED_PATCH_DIRECTORY =
         "com.obnonex.patch.cg.patchDirectory";
   
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.PATCH_LOGGING)
   public static final String COARSE_GRAINED_PATCH_LOG_FILE =
         "com.obnonex.patch.cg.logFile";
   
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
   public static final String BUILT_IN_SELF_TEST = "com.obnonex.BuiltInSelfTest";
   
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
   public static final String TRACE_EXCEPTIONS = "com.obnonex.TraceExceptions";
   
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
   public static final String BUILT_IN_PROFILER = "com.obnonex.BuiltInProfiler";
   
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.TAINT_LOGGING)
   public static final String TRACE_MEMORY_TAINTING =
         "com.obnonex.TraceMemoryTainting";
   
   /**
    * This is the only boolean flag here whose default is true; the other boolean flags default to
    * false.
    */
   @FlagInfo(type = FlagValueType.BOOLEAN, value = "true", feature = FlagFeature.TAINTING)
   public static final String USE_INTERNAL_SOURCES =
         "com.obnonex.UseInternalSources";
   
   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
   public static final String SHOW_PATCH_ERRORS = "com.obnonex.ShowPatchErrors";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
   public static final String SHOW_PATCH_COMPILATION =
         "com.obnonex.ShowPatchCompilation";

   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SELF_TEST)
   public static final String SHOW_PATCH_EXECUTION =
         "com.obnonex.ShowPatchExecution";

   /**
    * The default is an empty string rather than an absent value, and the next flag uses the same
    * default.
    */
   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
   public static final String DISABLE_MODULES = "com.obnonex.DisableModules";
   
   /**
    * The field name and the property text differ: the property that is looked up includes the word
    * Http.
    */
   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.SECURITY)
   public static final String DISABLE_OUTPUT_VERIFIERS =
         "com.obnonex.DisableHttpOutputVerifiers";
   
   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
   public static final String DISABLE_BYTE_LEXING = "com.obnonex.DisableByteLexing";
   
   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
   public static final String DISABLE_NON_ASCII_LEXING =
         "com.obnonex.DisableNonAsciiLexing";
   
   /**
    * The default is the four-letter text null, which is a string and not the Java null reference.
    */
   @FlagInfo(type = FlagValueType.STRING, value ="null", feature = FlagFeature.AGENT)
   public static final String SKIP_CLASS_RECOMPILATION =
         "com.obnonex.SkipClassRecompilation";
   
   /**
    * DEBUG_LOG is a constant variable initialized from a string literal, so the IS_DEBUG
    * initializer above can use it even though it is declared earlier in the class.
    */
   @FlagInfo(type = FlagValueType.STRING, value ="null", feature = FlagFeature.DEBUG_LOGGING)
   public static final String DEBUG_LOG = "com.obnonex.debug.log";
   
   /**
    * The default is written as text even for an INT flag, because FlagInfo values are given as
    * strings whatever the declared type.
    */
   @FlagInfo(type = FlagValueType.INT, value = "1", feature = FlagFeature.DEBUG_LOGGING)
   public static final String DEBUG_LOG_NUMBER_CALLERS =
         "com.obnonex.debug.log.callers";
   
   @FlagInfo(type = FlagValueType.STRING, value = "", feature = FlagFeature.DEBUG_LOGGING)
   public static final String DEBUG_LOG_CATEGORY = "com.obnonex.debug.log_category";
   
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.DEBUG_LOGGING)
   public static final String DEBUG_MC = "com.obnonex.debug.mc";
   
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.DEBUG_LOGGING)
   public static final String AGENT_DEBUG_FILE = "com.obnonex.debug.transport.file";
   
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
   public static final String APIP_FOLDER = "com.obnonex.apip.folder";
   
   @FlagInfo(type = FlagValueType.STRING, feature = FlagFeature.SELF_TEST)
   public static final String APIP_DISCOVERY_DELAY =
         "com.obnonex.apip.discovery.delay";
   
   /**
    * This is the last boolean flag in the SECURITY group, and like the others it defaults to
    * false.
    */
   @FlagInfo(type = FlagValueType.BOOLEAN, value = "false", feature = FlagFeature.SECURITY)
   public static final String DISABLE_SECURITY_MANAGER =
         "com.obnonex.debug.DisableSecurityManager";
}
