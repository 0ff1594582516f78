package obnonex.configuration;

/**
 * Detects configuration parameters of the OS that Obnonex Agent is running on.
 */
public final class OsConfiguration {

	private static final boolean IS_WINDOWS_OS;
	
	static {
		// Lowercased so that names like "Windows 10" match. Any other name counts as non-Windows.
		final String osName = System.getProperty("os.name").toLowerCase();
		IS_WINDOWS_OS = osName.contains("windows") ||  osName.contains("winnt");
	}
	
	/**
	 * Checks if Obnonex Agent is running on Windows.
	 * @return whether the OS is Windows.
	 */
	public static boolean isWindows() {
		return IS_WINDOWS_OS;
	}
}
