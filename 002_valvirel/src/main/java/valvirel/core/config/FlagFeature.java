/*
 * Groups flags by feature. toString gives the readable label that is shown in braces in the final
 * flags table.
 */
package valvirel.core.config;

public enum FlagFeature {
  AGENT("agent"),
  LAUNCHER("launcher"),
  DEBUG_LOGGING("debug logging"),
  PORTAL("portal"),
  SECURITY("security"),
  SECURITY_EVENTS("security events"),
  PATCH_LOGGING("patch logging"),
  SELF_TEST("self-test"),
  TAINTING("tainting engine"),
  TAINT_LOGGING("taint logging");

  private final String info;

  private FlagFeature(String info) {
    this.info = info;
  }

  @Override
  public String toString() {
    return info;
  }
}
