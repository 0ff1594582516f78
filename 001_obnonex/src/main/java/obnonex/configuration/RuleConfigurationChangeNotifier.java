package obnonex.configuration;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Allows to notify listeners that rules configuration has changed.
 *
 */
public class RuleConfigurationChangeNotifier {

	/**
	 * Duplicates are kept, so a listener added twice runs twice per notification.
	 */
	private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

	public void addContentChangeListener(Runnable callback) {
		listeners.add(callback);
	}
	
	public void notifyRulesChange() {
		// Iterates a snapshot, so listeners may be added during notification. A listener that
		// throws stops the remaining ones.
		for(Runnable listener : listeners) {
			listener.run();
		}
	}
}
