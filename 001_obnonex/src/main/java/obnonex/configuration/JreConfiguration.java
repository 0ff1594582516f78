/*
 * Reads java.specification.version once at class load and exposes two cumulative flags:
 * isJava7Minus for 1.5 through 1.7, and isJava8Minus for those plus 1.8.
 */
package obnonex.configuration;

import java.io.File;

/**
 * Detects configuration parameters of the current JRE that are important to Obnonex system
 */
public final class JreConfiguration {

	private static final String JAVA_VERSION;
	
	private static final boolean IS_HOST_JAVA_7;
	
	private static final boolean IS_HOST_JAVA_7_MINUS;

	private static final boolean IS_HOST_JAVA_8;
	
	private static final boolean IS_HOST_JAVA_8_MINUS;
	
	static {
		final String version = System.getProperty("java.specification.version");
		if(version == null) {
			// A missing property fails class initialization, and every later use of this class
			// then raises NoClassDefFoundError.
			throw new ExceptionInInitializerError("Cannot determine host java.specification.version");
		}
		JAVA_VERSION = version;
		// Only exact string matches count. "1.8" gives isJava7Minus false and isJava8Minus true,
		// while releases reporting "9" or "11" make both false.
		IS_HOST_JAVA_7 = "1.7".equals(version);
		IS_HOST_JAVA_7_MINUS = "1.5".equals(version) || "1.6".equals(version) || IS_HOST_JAVA_7;
		IS_HOST_JAVA_8 = "1.8".equals(version);
		IS_HOST_JAVA_8_MINUS = IS_HOST_JAVA_8 || IS_HOST_JAVA_7_MINUS;
	}

	public static final String JRE_RT_JAR_PATH = "lib" + File.separator
			+ "rt.jar";

	public static final String JDK_RT_JAR_PATH = "jre" + File.separator
			+ JRE_RT_JAR_PATH;

	public static final String JDK_TOOLS_JAR_PATH = "lib" + File.separator
			+ "tools.jar";

	public static boolean isJava7Minus() {
		return IS_HOST_JAVA_7_MINUS;
	}
	
	public static boolean isJava8Minus() {
		return IS_HOST_JAVA_8_MINUS;
	}	

	public static String getJavaVersion() {
		return JAVA_VERSION;
	}
}
