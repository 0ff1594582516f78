/*
 * Adds warning and debug calls tagged with a flag name to Logging.
 */
package valvirel.core.logging;

import valvirel.core.ai.logging.Logging;

public interface ConsoleLogging extends Logging {
  void warning(String flagName, String message);

  void debug(String flagName, String message);
}
