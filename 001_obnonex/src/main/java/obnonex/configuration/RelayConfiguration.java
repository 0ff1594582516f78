package obnonex.configuration;

import java.io.File;

import obnonex.properties.ObnonexProperties;

public final class RelayConfiguration {

	private final File obnonexHome;
	private final String javaPath;
	private final boolean validateSSLCertificates;
	private final boolean runAsDaemon;
	
	static RelayConfiguration fromProperties(final File obnonexHome,
			final ObnonexProperties props) {
		// When unset, ControllerSSLCertificateValidation defaults to true and
		// ControllerRelayDaemon to false.
		return new RelayConfiguration(obnonexHome,
				props.getObnonexProperty("ControllerRelayJavaPath"),
				props.getObnonexBooleanOrTrue("ControllerSSLCertificateValidation"),
				props.getObnonexBooleanOrFalse("ControllerRelayDaemon"));
	}
	
	private RelayConfiguration(
			final File obnonexHome,
			final String javaPath,
			final boolean validateSSLCertificates,
			final boolean runAsDaemon) {
		this.obnonexHome = obnonexHome;
		this.javaPath = javaPath;
		this.validateSSLCertificates = validateSSLCertificates;
		this.runAsDaemon = runAsDaemon;
	}

	public File getObnonexHome() {
		return obnonexHome;
	}
	
	/**
	 * Returns the Java path that obnonex.properties property "ControllerRelayJavaPath"
	 * pointed to, or null if that property was not specified.
	 */
	public String getJavaPath() {
		return javaPath;
	}
	
	/**
	 * Returns Java executable that the relay is supposed to be started with.
	 */
	public String getJavaExecutable() {
		final String explicitPath = getJavaPath();
		// Only a null path falls back to the running JRE. For example, java.home "/opt/jre" gives
		// "/opt/jre/bin/java", or "bin\java.exe" on Windows.
		if(explicitPath != null) {
			return explicitPath;
		} else {
			final String executableName = OsConfiguration.isWindows() ? "java.exe" : "java";
			return System.getProperty("java.home") + File.separator + "bin" + File.separator + executableName;
		}
	}

	/**
	 * Returns whether the Relay component should run as a daemon
	 */
	public boolean runAsDaemon() {
		return runAsDaemon;
	}
	
	public String getValidateSSLCertificatesProperty() {
		// Rendered as a key=value pair, e.g.
		// "com.obnonex.ControllerSSLCertificateValidation=true".
		return "com.obnonex.ControllerSSLCertificateValidation=" + validateSSLCertificates;
	}

	public String getRunAsDaemonProperty() {
		return "com.obnonex.ControllerRelayDaemon=" + runAsDaemon;
	}
}
