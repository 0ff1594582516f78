/*
 * Forwards console log calls to a Logging peer installed through setRemotePeer, adding flag-name
 * prefixes to warning and debug messages.
 */
package valvirel.core.logging;

import valvirel.core.ai.logging.Logging;
import valvirel.core.config.Flag;
import valvirel.core.utils.StringUtils;

public class ConsoleLogger implements ConsoleLogging {
  /**
   * Null until setRemotePeer runs; each call to setRemotePeer replaces it.
   */
  private static ConsoleLogger CONNECTED;
  private final Logging peer;

  /**
   * Before a peer is installed, returns a new instance over Logging.NOOP on every call rather than
   * caching one.
   */
  public static ConsoleLogger getInstance() {
    if (CONNECTED != null) {
      return CONNECTED;
    }
    return new ConsoleLogger(Logging.NOOP);
  }

  public static void setRemotePeer(final Logging peer) {
    CONNECTED = new ConsoleLogger(peer);
  }

  private ConsoleLogger(final Logging peer) {
    if (peer == null) {
      throw new NullPointerException("Logging peer should never be null");
    }
    this.peer = peer;
  }

  public void severe(final Throwable error) {
    this.peer.severe(error);
  }

  public void severe(final String message) {
    this.peer.severe(message);
  }

  public void warning(final String message) {
    this.peer.warning(message);
  }

  /**
   * Prefixes the message with the flag name in parentheses.
   */
  public void warning(String flagName, final String message) {
    flagName = removeObnonexPrefixIfExists(flagName);
    this.warning("(" + flagName + ") " + message);
  }

  public void info(final String message) {
    this.peer.info(message);
  }

  public void config(final String message) {
    this.peer.config(message);
  }

  /**
   * Debug output goes to the peer's info level with a debug label and the flag name.
   */
  public void debug(String flagName, final String message) {
    flagName = removeObnonexPrefixIfExists(flagName);
    this.info("Valvirel debug (" + flagName + "): " + message);
  }

  /**
   * Null or empty flag names become unknown; any other name goes through Flag to have its prefix
   * removed.
   */
  private static String removeObnonexPrefixIfExists(String flag) {
    if (StringUtils.isNullOrEmpty(flag)) {
      return "unknown";
    } else {
      return Flag.removeObnonexPrefix(flag);
    }
  }
}
