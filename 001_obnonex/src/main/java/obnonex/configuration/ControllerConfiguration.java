/*
 * Turns the flat key/value properties into one immutable ControllerConfiguration through the
 * static createFromProperties entry point. That method resolves the rules and properties file
 * paths and claims an instance identity file; under shared properties it takes an OS file lock on
 * one of up to 128 numbered slots. It then builds the node fingerprint and, depending on whether
 * OrgId is set, parses either a portal connection or a management console connection into a
 * NetworkConfiguration that carries one of the two. The nested classes are immutable holders, and
 * the identity holder keeps the lock's file handles, which nothing here closes.
 */
package obnonex.configuration;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import obnonex.Messages;
import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.aws.AwsKeys;
import obnonex.connectivity.http.configuration.HttpEndpointConfiguration;
import obnonex.connectivity.http.configuration.HttpTransportConfiguration;
import obnonex.controller.ControllerUnavailableAction;
import obnonex.controller.NodeCredentials;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.properties.ObnonexProperties;
import obnonex.safezone.Logger;
import obnonex.utils.FilePathUtils;
import obnonex.utils.NetworkUtils;
import obnonex.utils.StringUtils;

/**
 * Immutable configuration object containing all the configuration parameters for the Obnonex components parsed from properties.
 */
public class ControllerConfiguration {

	private static final String PROPERTY_NODE_PASSWORD = "NodePassword";

	/**
	 * Default name of the rules file 
	 */
	private static final String DEFAULT_RULES_FILENAME = "rules.armr"; 

	/**
	 * Maximum number of instances that can share obnonex.properties
	 */
	private static final int SHARED_INSTANCE_NUMBER_LIMIT = 128;
	
	private final File rulesFile;

	/**
	 * In shared mode this holds the open channel and FileLock for the claimed instance slot; the
	 * lock stays held until its channel is closed, which nothing in this class does.
	 */
	private final InstanceIdentityConfiguration instanceIdentityConfiguration;

	private final NodeFingerprint nodeFingerprint;

	private final ControllerUnavailableAction controllerUnavailableAction;

	private final String controllerKey;
	
	/**
	 * Network configuration (whether Portal or Management Console)
	 */
	private final NetworkConfiguration networkConfiguration;
	
	/**
	 * Node id and password are read as given from NodeId and NodePassword, with no check here that
	 * either is present.
	 */
	private final NodeCredentials startUpCredentials;
	
	public ControllerConfiguration(File rulesFile,
			InstanceIdentityConfiguration instanceIdentityConfiguration, NodeFingerprint nodeFingerprint,
			ControllerUnavailableAction controllerUnavailableAction, String controllerKey,
			NetworkConfiguration networkConfiguartion, NodeCredentials startUpCredentials) {
		this.rulesFile = rulesFile;
		this.instanceIdentityConfiguration = instanceIdentityConfiguration;
		this.nodeFingerprint = nodeFingerprint;
		this.controllerUnavailableAction = controllerUnavailableAction;
		this.controllerKey = controllerKey;
		this.networkConfiguration = networkConfiguartion;
		this.startUpCredentials = startUpCredentials;
	}
	
	public File getRulesFile() {
		return rulesFile;
	}
	
	public InstanceIdentityConfiguration getInstanceIdentityConfiguration() {
		return instanceIdentityConfiguration;
	}

	public File getInstanceIdentityFile() {
		// Reads the nested holder's private field directly, which Java allows because
		// InstanceIdentityConfiguration is nested in this class.
		return instanceIdentityConfiguration.file;
	}
	
	public NodeFingerprint getNodeFingerprint() {
		return nodeFingerprint;
	}
	
	public ControllerUnavailableAction getControllerUnavailableAction() {
		return controllerUnavailableAction;
	}
	
	public String getControllerKey() {
		return controllerKey;
	}
	
	public NetworkConfiguration getNetworkConfiguration() {
		return networkConfiguration;
	}
	
	public NodeCredentials getStartUpCredentials() {
		return startUpCredentials;
	}
	
	/**
	 * Creates the immutable configuration object containing all the configuration parameters for the Obnonex components parsed from properties.
	 * @throws ConfigurationException
	 */
	public static ControllerConfiguration createFromProperties(Logger logger, File obnonexHome, File obnonexJar,
			ObnonexProperties properties) throws ConfigurationException {
		// The properties location must be resolved before the instance file, because the instance
		// file is placed in the same directory. resolveInstanceFile has side effects: it may
		// create the instance and .lock files and hold a lock.
		final File rulesFile = parseRulesLocation(obnonexHome, properties);
		final File obnonexPropertiesLocation = parseObnonexPropertiesLocation(obnonexHome, properties);
		final InstanceIdentityConfiguration instanceIdentity = resolveInstanceFile(
				logger, obnonexPropertiesLocation, properties);
		final String hostFqdn = NetworkUtils.getFqdn(logger);
		final NodeFingerprint nodeFingerprint = new NodeFingerprint(hostFqdn, 
				FilePathUtils.normalize(obnonexHome), FilePathUtils.normalize(obnonexJar));
		final String orgId = properties.getObnonexProperty("OrgId");
		// Any non-blank OrgId selects portal mode, and a blank or absent one selects the
		// management console. Only the selected branch's properties are parsed and validated.
		final boolean isPortal = !StringUtils.isBlank(orgId);
		if (isPortal) {
			logger.debug("OrgId configured to " + orgId);
		}
		final ControllerUnavailableAction controllerUnavailableAction = ControllerUnavailableAction
				.fromTextOrDefault(properties.getObnonexProperty("ControllerUnavailableAction"));
		final String controllerKey = properties.getObnonexProperty("ControllerKey");
		final NetworkConfiguration networkConfiguration = isPortal ? 
				new NetworkConfiguration(parsePortalConnectionConfiguration(logger, orgId, properties)) :
				new NetworkConfiguration(parseManagementConsoleConnectionConfiguration(logger, obnonexHome, properties));

		final NodeCredentials startUpCredentials = parseStartUpCredentials(properties);
		return new ControllerConfiguration(rulesFile, instanceIdentity, nodeFingerprint,
				controllerUnavailableAction, controllerKey, networkConfiguration, startUpCredentials);
	}
	
	/**
	 * Parses the rules file path from properties
	 * @throws ConfigurationException
	 */
	public static File parseRulesLocation(File obnonexHome,
			ObnonexProperties properties) throws ConfigurationException {
		// A blank rules.local falls back to rules.armr inside obnonexHome. A non-blank value is
		// used as given, so a relative path resolves against the process working directory rather
		// than obnonexHome.
		final String rulesFileName = properties.getObnonexProperty("rules.local");
		final File rulesFile = StringUtils
				.isBlank(rulesFileName) ? new File(obnonexHome, DEFAULT_RULES_FILENAME)
				: new File(rulesFileName);
		verifyNotDirectory(rulesFile);
		return rulesFile;
	}

	/**
	 * Parses the location of obnonex.properties file
	 * @throws ConfigurationException
	 */
	public static File parseObnonexPropertiesLocation(File obnonexHome,
			ObnonexProperties properties) throws ConfigurationException {
		final String obnonexPropertiesName = properties
				.getObnonexProperty("ObnonexProperties");
		// This follows the same pattern as the rules file: an unset or blank ObnonexProperties
		// means the default file name inside obnonexHome.
		final File obnonexPropertiesFile = StringUtils
				.isBlank(obnonexPropertiesName) ? new File(
				obnonexHome, ObnonexProperties.DEFAULT_FILENAME_OBNONEX_PROPERTIES) : new File(
				obnonexPropertiesName);
		verifyNotDirectory(obnonexPropertiesFile);
		return obnonexPropertiesFile;
	}

	/**
	 * Parses the portal connection configuration
	 * @throws ConfigurationException
	 */
	public static PortalConnectionConfiguration parsePortalConnectionConfiguration(Logger logger,
			String orgId, ObnonexProperties properties) throws ConfigurationException {
		
		// These keys are only read in management console mode. Each one the user explicitly set is
		// logged at info level and otherwise ignored, so portal parsing never fails because of
		// them.
		unusedPropertyWarnings(logger, properties,
				"ElasticsearchPresent",
				"ElasticsearchHost",
				"ElasticsearchPort",
				"ElasticsearchSecure",
				"ElasticsearchIndex",
				"ElasticsearchKey",
				"ElasticsearchUsername",
				"ElasticsearchPassword",
				"ControllerSSLCertificateValidation",
				"trustStore",
				"trustStorePassword",
				"ControllerRelayJavaPath",
				"ControllerRelayPort",
				"ControllerRelayDaemon",
				"ElasticsearchRelayPort"
				);

		// A custom trust store is treated differently from the other management console keys: it
		// is not merely ignored, and a configured trustStore aborts portal parsing.
		if(TrustStoreConfiguration.fromProperties(properties).isConfigured()) {
			throw new ConfigurationException(Messages.CUSTOM_TRUST_STORE_NOT_SUPPORTED);
		}
		
		final String portalHost = properties
				.getObnonexProperty("ControllerHost");
		final String portalPortString = properties.getObnonexProperty("ControllerPort");
		final int portalPort;
		// An absent or blank ControllerPort means 443, and a non-integer such as "44x" throws
		// ConfigurationException. The number is not range-checked here, so "0" or "70000" is
		// passed on to HttpEndpointConfiguration.create.
		if(StringUtils.isBlank(portalPortString)) {
			portalPort = 443;
		} else {
			try {
				portalPort = Integer.parseInt(portalPortString);
			} catch (NumberFormatException e) {
				throw new ConfigurationException("Web PortalPortal is not configured correctly. Invalid port is specified.");
			}
		}
		// ControllerSecure defaults to true when unset.
		final boolean portalConnectionSecure = properties
				.getObnonexBooleanOrTrue("ControllerSecure");
		final HttpEndpointConfiguration portalEndpoint = HttpEndpointConfiguration
				.create(logger, Messages.LABEL_WEB_PORTAL,  portalHost, portalPort, portalConnectionSecure);
		// AWS keys are mandatory in portal mode, so parsing fails here even when the endpoint was
		// valid.
		final AwsKeys awsKeys = parseAwsKeys(properties);
		final boolean useJavaHttpProxy = properties.getObnonexBooleanOrFalse("UseJavaHttpProxy");
		// In portal mode UseSunNetHttp defaults to false, while the management console branch
		// below defaults the same key to true.
		final boolean useSunNetHttp = properties.getObnonexBooleanOrFalse("UseSunNetHttp");
		
		// ControllerHostAlternatives is read inline, defaults to true and becomes
		// generateAlternativeHostnames.
		return new PortalConnectionConfiguration(portalEndpoint, awsKeys, orgId,
				properties.getObnonexBooleanOrTrue("ControllerHostAlternatives"), useJavaHttpProxy, useSunNetHttp);
	}

	/**
	 * Parses the management console connection configuration
	 * @throws ConfigurationException
	 */
	public static ManagementConsoleConnectionConfiguration parseManagementConsoleConnectionConfiguration(Logger logger,
			File obnonexHome, ObnonexProperties properties) throws ConfigurationException {
		
		// Both transports come from the same helper, keyed by prefix. "Controller" with 48080
		// feeds the controller connection, and "Elasticsearch" with 49200 feeds the events
		// connection.
		final HttpTransportConfiguration mcConnectionConfig = HttpTransportConfiguration.createTransportFromProperties(logger,
				Messages.LABEL_CONTROLLER, properties, "Controller", 48080);
		final HttpTransportConfiguration elasticsearchConnectionConfig = HttpTransportConfiguration.createTransportFromProperties(logger,
				Messages.LABEL_ELASTICSEARCH, properties, "Elasticsearch", 49200);

		final ElasticsearchCredentials elasticsearchCredentials = parseElasticsearchCredentials(properties);
		
		// In this mode a trust store is accepted and passed through; only the portal branch
		// rejects it.
		final TrustStoreConfiguration trustStoreConfiguration = TrustStoreConfiguration.fromProperties(properties);
		
		final String indexName = properties
				.getObnonexProperty("ElasticsearchIndex");
		
		final boolean useJavaHttpProxy = properties.getObnonexBooleanOrFalse("UseJavaHttpProxy");
		final boolean useSunNetHttp = properties.getObnonexBooleanOrTrue("UseSunNetHttp");
		
		// RelayConfiguration reads ControllerRelayJavaPath, ControllerSSLCertificateValidation and
		// ControllerRelayDaemon, the same keys the portal branch only warns about.
		return new ManagementConsoleConnectionConfiguration(mcConnectionConfig, elasticsearchConnectionConfig, elasticsearchCredentials,
				trustStoreConfiguration,
				indexName, RelayConfiguration.fromProperties(obnonexHome, properties), useJavaHttpProxy, useSunNetHttp);
	}
	
	public static NodeCredentials parseStartUpCredentials(ObnonexProperties properties) {
		// Both values are passed through unchecked, so a missing key reaches NodeCredentials as
		// whatever getObnonexProperty returns for it.
		return new NodeCredentials(
				properties.getObnonexProperty("NodeId"),
				properties.getObnonexProperty(PROPERTY_NODE_PASSWORD));
	}
	
	/**
	 * Picks the instance identity file that sits beside the properties file. Without
	 * SharedProperties it returns slot 1 with no lock. With it, the method walks slots 1 to 128,
	 * returns the first whose lock could be taken, and throws once every slot is held.
	 */
	public static InstanceIdentityConfiguration resolveInstanceFile(Logger logger,
			File obnonexPropertiesFile, ObnonexProperties properties)
			throws ConfigurationException {
		
		// Slot 1 carries no number. For obnonex.properties it is INSTANCE_PROPERTIES_PREFIX +
		// ".obnonex.properties", and later slots insert the number, e.g.
		// INSTANCE_PROPERTIES_PREFIX + "2.obnonex.properties".
		final File firstInstanceFile = new File(obnonexPropertiesFile.getParentFile(), ObnonexProperties.INSTANCE_PROPERTIES_PREFIX + "." + obnonexPropertiesFile.getName());
		if(!properties.getObnonexBooleanOrFalse("SharedProperties")) {
			// Unshared mode takes no lock, so the file, channel and lock are null, and the
			// instance file is neither created nor opened here.
			return new InstanceIdentityConfiguration(firstInstanceFile, null, null, null);
		}
		
		final InstanceIdentityConfiguration firstResult = tryLock(logger, firstInstanceFile);
		if(firstResult != null) {
			return firstResult;
		} else {
			// The loop covers slots 2 to 128 inclusive. Together with slot 1, at most 128
			// processes can share one properties file, and the 129th reaches the exception below.
			for(int i=2; i<=SHARED_INSTANCE_NUMBER_LIMIT; i++) {
				final File nextInstanceFile = new File(obnonexPropertiesFile.getParentFile(), ObnonexProperties.INSTANCE_PROPERTIES_PREFIX + i + "." + obnonexPropertiesFile.getName());
				final InstanceIdentityConfiguration nextResult = tryLock(logger, nextInstanceFile);
				if(nextResult != null) {
					return nextResult;
				}
			}
		}
		
		throw new ConfigurationException("Number of instances that share obnonex.properties exceeds a limit of " + SHARED_INSTANCE_NUMBER_LIMIT);
	}

	private static AwsKeys parseAwsKeys(ObnonexProperties obnonexProperties) throws ConfigurationException {
		// These keys are read with getProperty under their full com.obnonex. names, not through
		// getObnonexProperty like the other settings.
		final String accessKey = obnonexProperties.getProperty("com.obnonex.accessKey");
		final String secretKey = obnonexProperties.getProperty("com.obnonex.secretKey");
		if(StringUtils.isBlank(accessKey)) {
			throw new ConfigurationException(Messages.AWS_ACCESS_KEY_IS_MANDATORY);
		}
		if(StringUtils.isBlank(secretKey)) {
			throw new ConfigurationException(Messages.AWS_SECRET_KEY_IS_MANDATORY);
		}
		// Region is optional and passed through even when absent. Only the two keys are mandatory,
		// and the access key is checked first.
		return new AwsKeys(accessKey, secretKey, obnonexProperties.getProperty("com.obnonex.region"));
	}
	
	private static ElasticsearchCredentials parseElasticsearchCredentials(ObnonexProperties properties) {
		final String elasticUsername = properties
				.getObnonexProperty("ElasticsearchUsername");
		final String elasticPassword = properties
				.getObnonexProperty("ElasticsearchPassword");
		final String elasticKey = properties
				.getObnonexProperty("ElasticsearchKey");
		return new ElasticsearchCredentials(elasticUsername, elasticPassword, elasticKey);
	}
	
	private static void unusedPropertyWarnings(Logger logger, ObnonexProperties properties, String... flags) {
		for(String flag : flags) {
			// Only keys for which isSpecifiedByUser is true produce output, one info line per key.
			if(properties.isSpecifiedByUser(flag)) {
				logger.info(Messages.unusedProperty(flag));
			}
		}
	}
	
	private static void verifyNotDirectory(File file) throws ConfigurationException {
		// A path that does not exist yet passes, since isDirectory is false for it; only an
		// existing directory is rejected.
		if (!file.isDirectory()) {
			return;
		}
		throw new ConfigurationException(FilePathUtils.normalize(file) + " is a directory. Instance configuration is incorrect.");
	}

	/**
	 * The instance file is created if absent, and failing to create it is fatal as a
	 * ConfigurationException. Failures while taking the lock only yield null, so the caller moves
	 * on to the next slot.
	 */
	private static InstanceIdentityConfiguration tryLock(
			Logger logger, File file) throws ConfigurationException {

		try {
			if(!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					throw new ConfigurationException("Failed to create instance configuration file " + file.getPath(), e);
				}
			}
			// The lock is taken on a sibling file named after the instance file plus ".lock", not
			// on the instance file itself.
			final File lockFile = new File(file.getAbsolutePath() + ".lock");
			if(!lockFile.exists()) {
				lockFile.createNewFile();
			}
			final RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
			// The obtainedLock flag is what keeps both finally blocks from closing the channel and
			// file on success. On every other path, including a null lock or an exception, both
			// are closed.
			boolean obtainedLock = false;
			try {
				FileChannel lockedFileChannel = raf.getChannel();
				try {
					// FileChannel.tryLock returns null when another process holds the lock. It
					// throws OverlappingFileLockException when this JVM already holds an
					// overlapping lock, so a second claim from the same process also skips the
					// slot.
					FileLock fileLock = lockedFileChannel.tryLock();
					if(fileLock != null) {
						obtainedLock = true;
						return new InstanceIdentityConfiguration(file, raf, lockedFileChannel, fileLock);
					}
				} finally {
					if(!obtainedLock) {
						lockedFileChannel.close();
					}
				}
			} finally {
				if(!obtainedLock) {
					raf.close();
				}
			}
		} catch (IOException e) {
			// An I/O error while creating the lock file or locking is logged at debug and treated
			// like a held lock: the method returns null.
			logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by: " + e.getMessage());			
		} catch (OverlappingFileLockException e) {
			logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by OverlappingFileLockException: " + e.getMessage());			
		}
		return null;
	}

	/**
	 * Holds the chosen instance file and, in shared mode, the open file, channel and lock from
	 * tryLock; in unshared mode those three are null.
	 */
	public static final class InstanceIdentityConfiguration {

		private final File file;
		/**
		 * Supplied for shared properties files
		 */
		@SuppressWarnings("unused")
		private final RandomAccessFile raf;
		/**
		 * These fields are never read, but they keep this slot's channel and lock reachable
		 * together with the configuration. Nothing here closes them.
		 */
		@SuppressWarnings("unused")
		private final FileChannel lockedFileChannel;
		@SuppressWarnings("unused")
		private final FileLock fileLock;
		
		InstanceIdentityConfiguration(File file, RandomAccessFile raf,
				FileChannel lockedFileChannel, FileLock fileLock) {
			this.file = file;
			this.raf = raf;
			this.lockedFileChannel = lockedFileChannel;
			this.fileLock = fileLock;
		}
		
	}
	
	public static final class PortalConnectionConfiguration {
		
		private final HttpEndpointConfiguration portalEndpoint;

		private final AwsKeys awsKeys;

		private final String orgId;

		/**
		 * Set from ControllerHostAlternatives, which defaults to true.
		 */
		private final boolean generateAlternativeHostnames;
		
		private final boolean useJavaHttpProxy;
		
		private final boolean useSunNetHttp;
		
		public PortalConnectionConfiguration(
				HttpEndpointConfiguration portalEndpoint, AwsKeys awsKeys,
				String orgId, boolean generateAlternativeHostnames, boolean useJavaHttpProxy, boolean useSunNetHttp) {
			super();
			this.portalEndpoint = portalEndpoint;
			this.awsKeys = awsKeys;
			this.orgId = orgId;
			this.generateAlternativeHostnames = generateAlternativeHostnames;
			this.useJavaHttpProxy = useJavaHttpProxy;
			this.useSunNetHttp = useSunNetHttp;
		}

		public HttpEndpointConfiguration getPortalEndpoint() {
			return portalEndpoint;
		}

		public AwsKeys getAwsKeys() {
			return awsKeys;
		}

		public String getOrgId() {
			return orgId;
		}

		public boolean shouldGenerateAlternativeHostnames() {
			return generateAlternativeHostnames;
		}

		public boolean useJavaHttpProxy() {
			return useJavaHttpProxy;
		}

		public boolean useSunNetHttp() {
			return useSunNetHttp;
		}
	}
	
	public static final class ManagementConsoleConnectionConfiguration {
		
		// "Controller"
		private final HttpTransportConfiguration controllerConnection;
		
		// "Elasticsearch"
		private final HttpTransportConfiguration eventsConnection;
		
		private final ElasticsearchCredentials elasticsearchCredentials;
		
		private final TrustStoreConfiguration trustStoreConfiguration;
		
		private final RelayConfiguration relayProperties;
		
		private final String indexName;
		
		private final boolean useJavaHttpProxy;
		
		private final boolean useSunNetHttp;
		
		public ManagementConsoleConnectionConfiguration(
				HttpTransportConfiguration controllerConnection,
				HttpTransportConfiguration eventsConnection,
				ElasticsearchCredentials elasticsearchCredentials,
				TrustStoreConfiguration trustStoreCofiguration,
				String indexName, RelayConfiguration relayProperties,
				boolean useJavaHttpProxy, boolean useSunNetHttp) {
			super();
			this.controllerConnection = controllerConnection;
			this.eventsConnection = eventsConnection;
			this.elasticsearchCredentials = elasticsearchCredentials;
			this.trustStoreConfiguration = trustStoreCofiguration;
			this.indexName = indexName;
			this.relayProperties = relayProperties;
			this.useJavaHttpProxy = useJavaHttpProxy;
			this.useSunNetHttp = useSunNetHttp;
		}

		public HttpTransportConfiguration getControllerConnection() {
			return controllerConnection;
		}

		public HttpTransportConfiguration getEventsConnection() {
			return eventsConnection;
		}

		public ElasticsearchCredentials getElasticsearchCredentials() {
			return elasticsearchCredentials;
		}

		public TrustStoreConfiguration getTrustStoreConfiguration() {
			return trustStoreConfiguration;
		}

		public String getIndexName() {
			return indexName;
		}

		public RelayConfiguration getRelayProperties() {
			return relayProperties;
		}

		public boolean useJavaHttpProxy() {
			return useJavaHttpProxy;
		}

		public boolean useSunNetHttp() {
			return useSunNetHttp;
		}
	}

	/**
	 * Each constructor sets the other mode to null, so usesPortal and usesManagementConsole are
	 * mutually exclusive. If a null argument is passed, both are false.
	 */
	public static final class NetworkConfiguration {
		
		private final PortalConnectionConfiguration portalConfiguration;
		
		private final ManagementConsoleConnectionConfiguration managementConsoleConfiguration;
		
		public NetworkConfiguration(PortalConnectionConfiguration portalConfiguration) {
			this.portalConfiguration = portalConfiguration;
			this.managementConsoleConfiguration = null;
		}

		public NetworkConfiguration(
				ManagementConsoleConnectionConfiguration managementConsoleConfiguration) {
			this.portalConfiguration = null;
			this.managementConsoleConfiguration = managementConsoleConfiguration;
		}

		public boolean usesPortal() {
			return portalConfiguration != null;
		}
		
		public boolean usesManagementConsole() {
			return managementConsoleConfiguration != null;
		}
		
		/**
		 * Callers should check usesPortal first, because asking for the mode that was not
		 * configured throws IllegalStateException rather than returning null.
		 */
		public PortalConnectionConfiguration getPortalConfiguration() {
			if(!usesPortal()) {
				throw new IllegalStateException("Configuration is not using portal");
			}
			return portalConfiguration;
		}

		public ManagementConsoleConnectionConfiguration getManagementConsoleConfiguration() {
			if(!usesManagementConsole()) {
				throw new IllegalStateException("Configuration is not using management console");
			}
			return managementConsoleConfiguration;
		}
	}
}
