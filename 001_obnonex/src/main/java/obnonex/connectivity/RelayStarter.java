package obnonex.connectivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obnonex.Messages;
import obnonex.configuration.RelayConfiguration;
import obnonex.configuration.TrustStoreConfiguration;
import obnonex.connectivity.http.configuration.HttpTransportConfiguration;
import obnonex.relay.Relay;
import obnonex.safezone.Configuration;
import obnonex.safezone.Loader;
import obnonex.safezone.Logger;
import obnonex.utils.StreamGobbler;

public class RelayStarter {

  private static final int RELAY_STARTUP_SLEEP_INTERVAL_MS = 500;
  /**
   * Total wait budget; see the loop in startRelay for how it is spent.
   */
  private static final int RELAY_STARTUP_SLEEP_LIMIT_MS = 30000;

  private final Logger logger;
  private final TrustStoreConfiguration trustStoreConfiguration;
  private final RelayConfiguration relayProperties;
  private final HttpTransportConfiguration managementConsoleConfiguration;
  private final HttpTransportConfiguration elasticsearchConfiguration;

  private RelayStarter(
          final Logger logger,
          final TrustStoreConfiguration trustStoreConfiguration,
          final RelayConfiguration relayProperties,
          final HttpTransportConfiguration managementConsoleConfiguration,
          final HttpTransportConfiguration elasticsearchConfiguration) {

    this.logger = logger;
    this.trustStoreConfiguration = trustStoreConfiguration;
    this.relayProperties = relayProperties;
    this.managementConsoleConfiguration = managementConsoleConfiguration;
    this.elasticsearchConfiguration = elasticsearchConfiguration;
  }

  private boolean isMcRelayNeeded() {
    return managementConsoleConfiguration.useRelay();
  }

  private boolean isElasticsearchRelayNeeded() {
    return elasticsearchConfiguration.useRelay();
  }

  public void startup() {
    // A needed port that is already bound is treated as an existing relay, whatever process holds
    // it.
    if ((isMcRelayNeeded() && isRelayRunning(managementConsoleConfiguration.getRelayPort())) ||
            (isElasticsearchRelayNeeded() && isRelayRunning(elasticsearchConfiguration.getRelayPort()))) {
      // In daemon mode an existing relay is accepted and no new process is started. Otherwise the
      // boot error is reported through Loader.bootErrorAndHalt.
      if (relayProperties.runAsDaemon()) {
        logger.prompt(Messages.WARN_RELAY_ALREADY_RUNNING);
        return;
      } else {
        Loader.bootErrorAndHalt(logger, "Failed to start the Relay. Required port(s) is not available");
      }
    }

    startRelay(makeRelayStartCommand());
  }

  /**
   * Produces java, -cp, the jar path, the -D options, then the Relay class name.
   */
  private String[] makeRelayStartCommand() {
    final List<String> arguments = new ArrayList<String>();

    // The jar is resolved under the configured home directory, and its absolute path is used so
    // the child does not depend on a working directory.
    final File obnonexJar = new File(relayProperties.getObnonexHome(), Configuration.OBNONEX_JAR);

    arguments.add(relayProperties.getJavaExecutable());
    arguments.add("-cp");
    arguments.add(obnonexJar.getAbsolutePath());

    // Each append adds its four properties only when that transport uses a relay.
    appendControllerParameters(arguments);
    appendElasticsearchParameters(arguments);

    // Prefixing with -D passes the property string to the child as a JVM system property.
    arguments.add("-D" + relayProperties.getValidateSSLCertificatesProperty());

    // Trust store properties are forwarded only when a trust store is configured.
    if (trustStoreConfiguration.isConfigured()) {
      arguments.add("-D" + trustStoreConfiguration.getTrustStoreProperty());
      arguments.add("-D" + trustStoreConfiguration.getTrustStorePasswordProperty());
    }
    if (relayProperties.runAsDaemon()) {
      arguments.add("-D" + relayProperties.getRunAsDaemonProperty());
    }
    arguments.add("-Dcom.obnonex.debug.mc=" + logger.isDebugMC());

    // The main class must come after every -D option, or those options would reach Relay as
    // program arguments rather than JVM settings.
    arguments.add(Relay.class.getCanonicalName());

    return arguments.toArray(new String[0]);
  }

  private void appendControllerParameters(final List<String> arguments) {
    if (!managementConsoleConfiguration.useRelay()) {
      return;
    }

    arguments.add("-Dcom.obnonex.ControllerHost=" + managementConsoleConfiguration.getServiceEndpoint().getHost());
    arguments.add("-Dcom.obnonex.ControllerPort=" + managementConsoleConfiguration.getServiceEndpoint().getPort());
    arguments.add("-Dcom.obnonex.ControllerRelayPort=" + managementConsoleConfiguration.getRelayPort());
    arguments.add("-Dcom.obnonex.ControllerSecure=" + managementConsoleConfiguration.getServiceEndpoint().isSecure());
  }

  private void appendElasticsearchParameters(final List<String> arguments) {
    if (!elasticsearchConfiguration.useRelay()) {
      return;
    }

    arguments.add("-Dcom.obnonex.ElasticsearchHost=" + elasticsearchConfiguration.getServiceEndpoint().getHost());
    arguments.add("-Dcom.obnonex.ElasticsearchPort=" + elasticsearchConfiguration.getServiceEndpoint().getPort());
    arguments.add("-Dcom.obnonex.ElasticsearchRelayPort=" + elasticsearchConfiguration.getRelayPort());
    arguments.add("-Dcom.obnonex.ElasticsearchSecure=" + elasticsearchConfiguration.getServiceEndpoint().isSecure());
  }

  private void startRelay(final String[] relayCommand) {
    logger.debug("Relay command: " + Arrays.toString(relayCommand));

    try {
      // The array form of exec passes each argument as given, so paths with spaces need no
      // quoting.
      final Process process = Runtime.getRuntime().exec(relayCommand);

      // Reading both streams keeps the child from stalling once its output pipe buffer fills. The
      // third argument is true for stderr and follows isDebugMC for stdout.
      new StreamGobbler(process.getErrorStream(), "RELAY STDERR > ", true).start();
      new StreamGobbler(process.getInputStream(), "RELAY STDOUT > ", logger.isDebugMC()).start();

      // A non-daemon relay is tied to this JVM through a shutdown hook. A daemon relay is left
      // running.
      if (!relayProperties.runAsDaemon()) {
        addShutdownHook(process);
      }
    } catch (IOException relayCommandFailed) {
      Loader.bootErrorAndHalt(logger, "Failed to start the Relay. " + relayCommandFailed.getMessage());
    }

    int patience = RELAY_STARTUP_SLEEP_LIMIT_MS;

    // Each pass sleeps 500 ms and subtracts 500 from patience. The check fails only once patience
    // drops below zero, which happens after 61 sleeps (30000 - 61*500 = -500), about 30.5 s.
    while (!isRelayRunning()) {
      if (patience < 0) {
        Loader.bootErrorAndHalt(logger, "Unable to start Relay within the time limit of 30 seconds.");
      }

      try {
        Thread.sleep(RELAY_STARTUP_SLEEP_INTERVAL_MS);
      } catch (InterruptedException unexpected) {
        // continue...
      }

      patience -= RELAY_STARTUP_SLEEP_INTERVAL_MS;
    }
  }

  /**
   * True only when every relay in use has its port bound; a transport without a relay counts as
   * satisfied.
   */
  private boolean isRelayRunning() {
    return (!isMcRelayNeeded() || isRelayRunning(managementConsoleConfiguration.getRelayPort())) &&
            (!isElasticsearchRelayNeeded() || isRelayRunning(elasticsearchConfiguration.getRelayPort()));
  }

  private static boolean isRelayRunning(final int port) {
    return !available(port);
  }

  /**
   * Probes by binding a server socket on the loopback address. Success means the port is free, and
   * any IOException means it is taken. Ports outside 1 to 65535 throw IllegalArgumentException
   * before any bind.
   */
  private static boolean available(final int port) {
    if (port < 1 || port > 65535) {
      throw new IllegalArgumentException("Invalid start port: " + port);
    }

    ServerSocket ss = null;
    try {
      ss = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
      ss.setReuseAddress(true);
      return true;
    } catch (IOException ignore) {
      return false;
    } finally {
      // The probe socket is always closed, so checking a port does not keep it occupied.
      if (ss != null) {
        try {
          ss.close();
        } catch (IOException unexpected) {
          // continue
        }
      }
    }
  }

  private static void addShutdownHook(final Process process) {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        process.destroy();
      }
    });
  }

  public static void startRelay(
          final Logger logger,
          final TrustStoreConfiguration trustStoreConfiguration,
          final RelayConfiguration relayProperties,
          final HttpTransportConfiguration managementConsoleConfiguration,
          final HttpTransportConfiguration elasticsearchConfiguration) {

    if (!managementConsoleConfiguration.useRelay() && !elasticsearchConfiguration.useRelay()) {
      return;
    }

    final RelayStarter starter = new RelayStarter(logger, trustStoreConfiguration, relayProperties, managementConsoleConfiguration, elasticsearchConfiguration);
    starter.startup();
  }

}
