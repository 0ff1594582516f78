/*
 * Runs a job repeatedly on the inherited executor, using the poll interval as both the start delay
 * and the gap between runs.
 */
package obnonex.controller;

import java.util.concurrent.TimeUnit;

final class ConstantPollIntervalDaemon extends ControllerDaemon {
  ConstantPollIntervalDaemon(PollInterval pollInterval) {
    this.pollInterval = pollInterval;
  }

  protected void scheduleTask(final Runnable job) {
    final long initialDelay = pollInterval.getInterval();
    final long fixedDelay = pollInterval.getInterval();
    // With an interval of 15, the first run starts after 15 s, and each later run starts 15 s
    // after the previous one ends.
    executor.scheduleWithFixedDelay(job, initialDelay, fixedDelay, TimeUnit.SECONDS);
  }
}
