/*
 * Holds the poll interval, starting at the default, which NodeStatusDaemon reads again after every
 * run.
 */
package obnonex.controller;

public final class NodeStatusJobConfiguration {
  private PollInterval pollInterval = PollInterval.DEFAULT;

  public void setPollInterval(PollInterval pollInterval) {
    this.pollInterval = pollInterval;
  }

  public PollInterval getPollInterval() {
    return pollInterval;
  }
}
