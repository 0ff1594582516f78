package obnonex.relay;

import java.io.InputStream;

/**
 * Monitoring the input stream from a parent process for the presence of an
 * <code>EOF</code> so the <code>Relay</code> can exit when the parent process
 * terminates.
 */
public class ParentShutdownWatcher implements Runnable {

  private static Thread watcher = null;

  /**
   * Creates a new <code>Thread</code> to monitor the <code>stdin</code> for
   * shutdown notification.
   */
  public static void start() {
    if (watcher == null) {
      watcher = new Thread(new ParentShutdownWatcher());
      watcher.start();
    }
  }

  public void run() {
    InputStream stdin = System.in;
    byte[] buffer = new byte[1024];
    while (true) {
      try {
        // The bytes read are discarded; only the end of the stream matters, and the buffer just
        // drains anything the parent writes.
        int status = stdin.read(buffer);
        if (status < 0) {
          // has to be EOF, i.e. the starting application, or the Java process
          // that started this process has disappeared
          // so we terminate
          shutdownNow();
        }
      } catch (Exception e) {
        // well, something went wrong
        try {
          Thread.sleep(1000);
        } catch (Throwable t) {
          // ignore
        }
      }
    }
  }

  private static void shutdownNow() {
    // halt skips shutdown hooks, so the process ends even though the channel threads are
    // non-daemon and loop forever.
    Runtime.getRuntime().halt(0);
  }
}
