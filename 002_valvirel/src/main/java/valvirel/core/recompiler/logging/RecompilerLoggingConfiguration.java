/*
 * Parses logging options of the form dir=PATH, dirs and before, ignoring any other entry. It then
 * checks the directory once; a missing, uncreatable or unwritable directory is reported and
 * cleared, which turns all logging off.
 */
package valvirel.core.recompiler.logging;

import java.io.File;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.ConsoleLogger;

class RecompilerLoggingConfiguration {
  static RecompilerLoggingConfiguration configure(String[] params) {
    return new RecompilerLoggingConfiguration(params);
  }

  private File dir = null;
  private boolean withPackagesAsDirs = false;
  private boolean saveBefore = false;

  private RecompilerLoggingConfiguration(String[] params) {

    // A later dir= entry replaces an earlier one.
    for(String next : params) {
      if (next.startsWith("dir=")) {
        dir = new File(next.substring("dir=".length(), next.length()));
      } else if(next.equals("dirs")) {
        withPackagesAsDirs = true;
      } else if(next.equals("before")) {
        saveBefore = true;
      }
    }

    if (dir == null) { return; }

    boolean savePathError = false;

    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        savePathError = true;
      }
    }

    if (savePathError || !dir.isDirectory() || !dir.canWrite()) {
      ConsoleLogger.getInstance().warning(
          DebugOptionsAgentConfig.LOG_COMPILATION.getShortKey(),
          "invalid directory '" + dir + "'");
      dir = null;
    }

  }

  boolean shouldLog() {
    return dir != null;
  }

  boolean withPackagesAsDirs() {
    return withPackagesAsDirs;
  }

  File getDir() {
    return dir;
  }

  /**
   * Saving pre-transform copies also requires a valid directory.
   */
  boolean saveBefore() {
    return shouldLog() && saveBefore;
  }
}
