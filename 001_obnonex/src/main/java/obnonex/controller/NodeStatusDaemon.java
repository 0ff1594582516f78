package obnonex.controller;

import java.util.concurrent.TimeUnit;

import obnonex.safezone.Logger;

final class NodeStatusDaemon extends ControllerDaemon {
  private final Logger logger;
  private final NodeStatusJobConfiguration configuration;

  public NodeStatusDaemon(Logger logger, NodeStatusJobConfiguration configuration) {
    this.logger = logger;
    this.configuration = configuration;
  }

  /**
   * The first run is scheduled after the configured poll interval rather than immediately.
   * After each run the job is scheduled again while the poll interval allows it.
   */
  protected void scheduleTask(final Runnable job) {
    // Rescheduling happens in finally, so a failing run still schedules the next one.
    Runnable task = new Runnable() {
      public void run() {
        try {
          job.run();
        } finally {
          // The interval is read anew on every run, so configuration changes apply to the next
          // run. A zero or negative interval ends the chain.
          final PollInterval pollInterval = configuration.getPollInterval();
          if (pollInterval.shouldScheduleAgain()) {
            executor.schedule(this, pollInterval.getInterval(), TimeUnit.SECONDS);
          } else {
            logger.debug("NodeStatusDaemon stopped.");
          }
        }
      }
    };

    // The first run is not checked with shouldScheduleAgain. A NEVER interval of -1 still runs the
    // job once, immediately.
    executor.schedule(task, configuration.getPollInterval().getInterval(), TimeUnit.SECONDS);
  }

}
