/*
 * Holds the discovery flag and node id that other code watches. After each set, it runs every
 * registered callback synchronously on the setter's thread, even when the value did not change.
 */
package obnonex.apip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleDiscoveryRequestStatus {

    /**
     * Copy-on-write lets callbacks be added while another thread is iterating in fireListeners.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    private volatile boolean shouldDiscover;
    private volatile String nodeId;

    public boolean shouldDiscover() {
        return shouldDiscover;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void addChangeListener(Runnable callback) {
        listeners.add(callback);
    }

    public void setShouldDiscover(boolean shouldDiscover) {
        this.shouldDiscover = shouldDiscover;
        fireListeners();
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
        fireListeners();
    }

    private void fireListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

}
