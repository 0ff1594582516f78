/*
 * Holds the optional trust store path and password read from the trustStore and trustStorePassword
 * properties, and renders each as a com.obnonex.key=value string.
 */
package obnonex.configuration;

import obnonex.properties.ObnonexProperties;

public final class TrustStoreConfiguration {

	private final String trustStore;
	private final String trustStorePassword;

	static TrustStoreConfiguration fromProperties(final ObnonexProperties properties) {
		final String trustStore = properties
				.getObnonexProperty("trustStore");
		// Without a store the password is not read at all, so both fields stay null.
		if(trustStore == null) {
			return new TrustStoreConfiguration(null, null);
		}
		final String trustStorePassword = properties
				.getObnonexProperty("trustStorePassword");
		return new TrustStoreConfiguration(trustStore, trustStorePassword);
	}

	private TrustStoreConfiguration(final String trustStore,
			final String trustStorePassword) {
		this.trustStore = trustStore;
		this.trustStorePassword = trustStorePassword;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	/**
	 * Only the store path decides this; a password alone never counts as configured.
	 */
	public boolean isConfigured() {
		return getTrustStore() != null;
	}

	/**
	 * String concatenation turns an unset value into the text "null", e.g.
	 * "com.obnonex.trustStore=null".
	 */
	public String getTrustStoreProperty() {
		return "com.obnonex.trustStore=" + getTrustStore();
	}
	
	public String getTrustStorePasswordProperty() {
		return "com.obnonex.trustStorePassword=" + getTrustStorePassword();
	}
}
