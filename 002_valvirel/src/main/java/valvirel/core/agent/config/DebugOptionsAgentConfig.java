/*
 * Declares testing, debugging, patching, tainting and filter options as static keys, each giving a
 * short property name, value type and default. Most carry a @Feature tag naming the feature group
 * they belong to. All are fixed keys except the two lexing switches, which are reloadable and are
 * therefore re-read by AgentOptions.change. String-array options take comma-separated lists,
 * booleans use Boolean.valueOf, and integers use Integer.decode.
 */
package valvirel.core.agent.config;

import valvirel.core.config.FlagFeature;

/**
 * Options for testing and debugging purposes.
 */
public final class DebugOptionsAgentConfig
{
	/**
	 * Shared zero-length default for every string-array option here. An explicitly empty supplied
	 * value also parses to an empty array.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * Classes to skip recompilation for.
	 */
	@Feature(feature = FlagFeature.AGENT)
	public static final FixedOptionKey<String[]> SKIP_CLASS_RECOMPILATION =
		FixedOptionKey.fixedStringArray(
			"SkipClassRecompilation",
			EMPTY_STRING_ARRAY);

	/**
	 * Parsed as a comma list: "a, b\,c" yields "a" and "b,c".
	 */
	@Feature(feature = FlagFeature.SELF_TEST)
	public static final FixedOptionKey<String[]> BUILT_IN_SELF_TEST =
		FixedOptionKey.fixedStringArray(
			"BuiltInSelfTest",
			EMPTY_STRING_ARRAY);

	// -------------------------------------------------------------------------
	// Debug logging
	// -------------------------------------------------------------------------

	/**
	 * Debug log destination.
	 */
	@Feature(feature = FlagFeature.DEBUG_LOGGING)
	public static final FixedOptionKey<String> DEBUG_LOG =
		FixedOptionKey.fixedString("debug.log", "");

	/**
	 * Number of callers for the debug logger.
	 */
	@Feature(feature = FlagFeature.DEBUG_LOGGING)
	public static final FixedOptionKey<Integer> DEBUG_LOG_NUMBER_CALLERS =
		FixedOptionKey.fixedInteger("debug.log.callers", 1);

	/**
	 * Debug log categories.
	 */
	@Feature(feature = FlagFeature.DEBUG_LOGGING)
	public static final FixedOptionKey<String[]> DEBUG_LOG_CATEGORY =
		FixedOptionKey.fixedStringArray("debug.log_category", EMPTY_STRING_ARRAY);

	// -------------------------------------------------------------------------
	// Profiler & exception tracing
	// -------------------------------------------------------------------------
	public static final FixedOptionKey<String[]> BUILT_IN_PROFILER =
		FixedOptionKey.fixedStringArray("BuiltInProfiler", EMPTY_STRING_ARRAY);

	/**
	 * Same list rules; unset means an empty array.
	 */
	public static final FixedOptionKey<String[]> TRACE_EXCEPTIONS =
		FixedOptionKey.fixedStringArray("TraceExceptions", EMPTY_STRING_ARRAY);

	// -------------------------------------------------------------------------
	// Coarse-grained patching
	// -------------------------------------------------------------------------
	/**
	 * Patch directory.
	 */
	@Feature(feature = FlagFeature.PATCH_LOGGING)
	public static final FixedOptionKey<String> COARSE_GRAINED_PATCH_DIRECTORY =
		FixedOptionKey.fixedString("rapidpatch.patchDirectory", "");

	/**
	 * String options are returned exactly as supplied, whitespace included, so a path with
	 * trailing spaces keeps them.
	 */
	@Feature(feature = FlagFeature.PATCH_LOGGING)
	public static final FixedOptionKey<String> COARSE_GRAINED_PATCH_LOG_FILE =
		FixedOptionKey.fixedString("rapidpatch.logFile", "");

	/**
	 * Blank items are dropped, so ",," parses to an empty array.
	 */
	@Feature(feature = FlagFeature.PATCH_LOGGING)
	public static final FixedOptionKey<String[]> LOG_COMPILATION =
		FixedOptionKey.fixedStringArray("LogCompilation", EMPTY_STRING_ARRAY);

	// -------------------------------------------------------------------------
	// Taint tracking
	// -------------------------------------------------------------------------
	@Feature(feature = FlagFeature.TAINTING)
	public static final FixedOptionKey<Boolean> USE_INTERNAL_SOURCES =
		FixedOptionKey.fixedBool("UseInternalSources", true);

	// -------------------------------------------------------------------------
	// Filters
	// -------------------------------------------------------------------------
	@Feature(feature = FlagFeature.SECURITY)
	public static final ReloadableOptionKey<Boolean> DISABLE_BYTE_LEXING =
		ReloadableOptionKey.reloadableBool("DisableByteLexing", false);

	/**
	 * Reloadable: a later change call re-reads it, and removing the property resets it to false.
	 * Only "true" in any letter case enables it; "yes" or "1" gives false.
	 */
	@Feature(feature = FlagFeature.SECURITY)
	public static final ReloadableOptionKey<Boolean> DISABLE_NON_ASCII_LEXING =
		ReloadableOptionKey.reloadableBool("DisableNonAsciiLexing", false);

	/**
	 * Fixed, unlike the switch above, so its file name is read only once at create time.
	 */
	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<String> LOGFILE_NON_ASCII_LEXING =
		FixedOptionKey.fixedString("LogFileNonAsciiLexing", "");

	// -------------------------------------------------------------------------
	// Output filters
	// -------------------------------------------------------------------------
	@Feature(feature = FlagFeature.SECURITY)
	public static final FixedOptionKey<String> DISABLE_OUTPUT_VERIFIERS =
		FixedOptionKey.fixedString("DisableHttpOutputVerifiers", "");

	// -------------------------------------------------------------------------
	// Self test agent options
	// -------------------------------------------------------------------------

	/**
	 * Whether self-test patches should show errors.
	 */
	@Feature(feature = FlagFeature.SELF_TEST)
	public static final FixedOptionKey<Boolean> SHOW_PATCH_ERRORS =
		FixedOptionKey.fixedBool("ShowPatchErrors", false);

	/**
	 * Any value other than case-insensitive "true" leaves this false.
	 */
	@Feature(feature = FlagFeature.SELF_TEST)
	public static final FixedOptionKey<Boolean> SHOW_PATCH_COMPILATION =
		FixedOptionKey.fixedBool("ShowPatchCompilation", false);

	/**
	 * Read once; later property changes have no effect.
	 */
	@Feature(feature = FlagFeature.SELF_TEST)
	public static final FixedOptionKey<Boolean> SHOW_PATCH_EXECUTION =
		FixedOptionKey.fixedBool("ShowPatchExecution", false);
}
