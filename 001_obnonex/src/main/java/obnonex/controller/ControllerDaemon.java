package obnonex.controller;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

abstract class ControllerDaemon {
  protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "Obnonex " + ControllerDaemon.this.getClass().getSimpleName());
      thread.setDaemon(true);
      return thread;
    }
  });

  protected PollInterval pollInterval;

  void start(Runnable job) {
    scheduleTask(job);
  }

  void shutdown() {
    executor.shutdown();
  }

  protected abstract void scheduleTask(Runnable job);
}
