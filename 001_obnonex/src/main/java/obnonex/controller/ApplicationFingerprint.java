/*
 * Records the working directory and the space-joined command-line arguments of the running
 * application, and shows both in toString.
 */
package obnonex.controller;

import obnonex.utils.StringUtils;

public class ApplicationFingerprint {

  /**
   * Read once when the object is built, so a later change to user.dir does not show here.
   */
  private String applicationPath = System.getProperty("user.dir");
  private String applicationArgs;

  public ApplicationFingerprint(String[] mainArgs) {
    applicationArgs = StringUtils.join((mainArgs == null ? new String[0] : mainArgs), " ");
  }

  public String getApplicationPath() {
    return applicationPath;
  }

  public String getApplicationArgs() {
    return applicationArgs;
  }

  @Override
  public String toString() {
    return "applicationPath : " + applicationPath + ", applicationArgs : " + applicationArgs;
  }
}
