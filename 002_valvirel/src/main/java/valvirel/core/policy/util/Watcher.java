/*
 * Polls for file changes on one daemon thread: run sleeps sleepTime milliseconds, then lets the
 * subclass's checkForFileEvents find changes and pass them through fireEvent to every listener,
 * until stopWatching interrupts it.
 */
package valvirel.core.policy.util;

import java.io.File;
import java.util.Set;

public abstract class Watcher implements Runnable
{
	private final long sleepTime;
	private final Set<FileEventListener> listeners;
	private Thread watcherThread;

	protected Watcher(
		long sleepTime,
		Set<FileEventListener> listeners)
	{
		this.sleepTime = sleepTime;
		// The caller's set is stored as is, so later changes to it change who is notified.
		this.listeners = listeners;
	}

	public void startWatching() {
		// Repeated calls while a thread exists are ignored, so starting twice does not add a
		// second polling thread.
		if (watcherThread != null) return;

		watcherThread = new Thread(this);
		watcherThread.setDaemon(true);
		watcherThread.start();
	}

	public void stopWatching() {
		if (watcherThread != null) {
			watcherThread.interrupt();
			try {
				watcherThread.join();
			} catch (InterruptedException ignore) {
			}
			watcherThread = null;
		}
	}

	@Override
	public final void run() {
		for (;;) {
			try {
				// An interrupt that arrives during checkForFileEvents leaves the interrupted flag
				// set, so this sleep throws at once and the loop still ends.
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException i) {
				break; // Set in stopWatching
			}
			checkForFileEvents();
		}
	}

	protected abstract void checkForFileEvents();

	protected final void fireEvent(File file, WatchedFileEvent event) {
		for (FileEventListener listener : listeners) {
			listener.fileChanged(file, event);
		}
	}
}
