/*
 * Collects formatted option rows and only outputs them when logInfo runs. logInfo sends a
 * bracketed heading and then each row, in insertion order, to the console logger.
 */
package valvirel.core.config;

import java.util.ArrayList;
import java.util.Formatter;

import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.ConsoleLogging;

public class OptionsTableBuffer {
  /**
   * Right-aligns the type in 9 columns, left-aligns the name in 41 and the value in 17, puts the
   * description in braces and ends with a line separator.
   */
  private static final String OPTION_TABLE_FORMAT_STRING = "%9s %-41s = %-17s {%s} %n";
  private final String tableName;
  private final ArrayList<String> lines = new ArrayList<String>();

  public OptionsTableBuffer( final String tableName) {
    this.tableName = tableName;
  }

  public void addOptionTableInfo(FlagValueType valueType, String optionName, String optionValue, String description) {
    lines.add(new Formatter().format(OPTION_TABLE_FORMAT_STRING, valueType.toString( ), optionName, optionValue, description).toString());
  }

  public void logInfo() {
    ConsoleLogging logger = ConsoleLogger.getInstance();
    logger.info("[Valvirel " + tableName + "]");
    for (String line : lines) {
      logger.info(line);
    }
  }
}
