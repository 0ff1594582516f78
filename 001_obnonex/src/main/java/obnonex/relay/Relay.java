/*
 * Reads its whole configuration from system properties into static constants and builds up to two
 * RelayChannel instances, one for the Controller and one for Elasticsearch. Each channel forwards
 * a loopback port to a remote host and port. main checks, channel by channel, that the destination
 * can be reached and the local port can be bound before starting that channel's accept thread. Any
 * failure ends the JVM with status -1. Unless the daemon flag is set, ParentShutdownWatcher is
 * started first, so the process halts once its stdin reaches end of stream.
 */
package obnonex.relay;

import java.util.ArrayList;

import obnonex.safezone.Configuration;

/**
 * Listens on two ports: one for a Controller component and one for a Safe Zone
 * (Elasticsearch) component. Relays the TCP/IP connections from these ports to
 * the ports where the components run
 */
public final class Relay {
  /**
   * Boolean.getBoolean is true only when the property's value is "true", ignoring case; an absent
   * property gives false.
   */
  private static final boolean DEBUG =
      Boolean.getBoolean("com.obnonex.debug.mc");

  // ControllerAgent
  private static final String CONTROLLER_HOST =
      System.getProperty("com.obnonex.ControllerHost");
  private static final String CONTROLLER_PORT =
      System.getProperty("com.obnonex.ControllerPort");
  private static final String LOCAL_PORT =
      System.getProperty("com.obnonex.ControllerRelayPort");
  private static final boolean CONTROLLER_SECURE =
      Boolean.getBoolean("com.obnonex.ControllerSecure");

  // Elasticsearch
  private static final String ES_HOST =
      System.getProperty("com.obnonex.ElasticsearchHost");
  private static final String ES_PORT =
      System.getProperty("com.obnonex.ElasticsearchPort");
  private static final String ES_LOCAL_PORT =
      System.getProperty("com.obnonex.ElasticsearchRelayPort");
  private static final boolean ES_SECURE =
      Boolean.getBoolean("com.obnonex.ElasticsearchSecure");

  /**
   * The default is the reverse of the other flags: validation stays on unless the property is
   * exactly "false" (any case), so an absent property means true.
   */
  private static final boolean CONTROLLER_SSL_CERTIFICATE_VALIDATION =
      !"false".equalsIgnoreCase(
          System.getProperty("com.obnonex.ControllerSSLCertificateValidation"));
  private static final String TRUST_STORE =
      System.getProperty("com.obnonex.trustStore");
  private static final String TRUST_STORE_PASSWORD =
      System.getProperty("com.obnonex.trustStorePassword");

  /**
   * When true, ParentShutdownWatcher is not started, so the relay keeps running after the starting
   * process exits.
   */
  private static final boolean SHOULD_NEVER_DIE =
      Boolean.getBoolean("com.obnonex.ControllerRelayDaemon");

  /**
   * Entry point to the Relay. Starts relay channels and socket shutdown
   * monitor. Terminates if connectivity test is failed.
   *
   * @param args not being used
   */
  public static void main(String[] args) {
    printFlags();
    if (SHOULD_NEVER_DIE) {
      debug("Relay was configured NOT to shutdown when the starting " +
          "process has ended. 'ControllerRelayDaemon' is an 'advisory' flag.");
    } else {
      ParentShutdownWatcher.start();
    }

    ArrayList<RelayChannel> relayChannels = new ArrayList<RelayChannel>(2);
    // A null host skips the channel. When a host is set, both of its port properties must be
    // decimal integers, since Integer.parseInt throws otherwise and main ends.
    if (CONTROLLER_HOST != null) {
      relayChannels.add(
          new RelayChannel(
              CONTROLLER_HOST,
              Integer.parseInt(CONTROLLER_PORT),
              Integer.parseInt(LOCAL_PORT),
              CONTROLLER_SECURE,
              TRUST_STORE,
              TRUST_STORE_PASSWORD,
              CONTROLLER_SSL_CERTIFICATE_VALIDATION));
    }
    if (ES_HOST != null) {
      // The Elasticsearch channel shares the trust store settings and the controller
      // certificate-validation flag; there is no separate validation property for it.
      relayChannels.add(
          new RelayChannel(
              ES_HOST,
              Integer.parseInt(ES_PORT),
              Integer.parseInt(ES_LOCAL_PORT),
              ES_SECURE,
              TRUST_STORE,
              TRUST_STORE_PASSWORD,
              CONTROLLER_SSL_CERTIFICATE_VALIDATION));
    }

    for (RelayChannel channel : relayChannels) {
      boolean allOK = channel.testConnectivity();
      // The non-short-circuit &= means the bind is attempted even when the connectivity test
      // already failed.
      allOK &= channel.createServerSocket();
      if (!allOK) {
        // Channels earlier in the list may already have running threads; exit ends them too.
        Runtime.getRuntime().exit(-1);
      }
      // These threads are non-daemon and loop forever, so they keep the JVM alive after main
      // returns.
      new Thread(channel).start();
    }
  }

  private static void debug(String message) {
    if (DEBUG) {
      Configuration.getSystemOut().println(message);
      Configuration.getSystemOut().flush();
    }
  }

  private static void printFlags() {
    if (!DEBUG) {
      return;
    }

    final String indent = "\n    ";
    StringBuilder flags = new StringBuilder(1000);
    // The password is never printed; it shows "****" when set and "null" when absent.
    flags.append(Relay.class.getName() + " configuration:")
        .append(indent).append("com.obnonex.ControllerHost").append("=").append(CONTROLLER_HOST)
        .append(indent).append("com.obnonex.ControllerPort").append("=").append(CONTROLLER_PORT)
        .append(indent).append("com.obnonex.ControllerRelayPort").append("=").append(LOCAL_PORT)
        .append(indent).append("com.obnonex.ControllerSecure").append("=").append(CONTROLLER_SECURE)
        .append(indent).append("com.obnonex.ElasticsearchHost").append("=").append(ES_HOST)
        .append(indent).append("com.obnonex.ElasticsearchPort").append("=").append(ES_PORT)
        .append(indent).append("com.obnonex.ElasticsearchRelayPort").append("=").append(ES_LOCAL_PORT)
        .append(indent).append("com.obnonex.ElasticsearchSecure").append("=").append(ES_SECURE)
        .append(indent).append("com.obnonex.ControllerSSLCertificateValidation").append("=").append(CONTROLLER_SSL_CERTIFICATE_VALIDATION)
        .append(indent).append("com.obnonex.trustStore").append("=").append(TRUST_STORE)
        .append(indent).append("com.obnonex.trustStorePassword").append("=").append(TRUST_STORE_PASSWORD == null ? null : "****")
        .append(indent).append("com.obnonex.ControllerRelayDaemon").append("=").append(SHOULD_NEVER_DIE);
    debug(flags.toString());
  }
}
