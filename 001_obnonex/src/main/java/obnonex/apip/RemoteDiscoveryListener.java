/*
 * Collects discovery results and starts remote delivery once both the endpoint list and a
 * transport are present, in whichever order they arrive. Whichever of setEventTransport or
 * discoveryCompleted supplies the second piece starts a daemon thread running
 * RemoteDiscoverySender. That thread later reports back through setDeliverySuccessfull or
 * setDeliveryFailed. Status, transport and messages are written under lock, and the success and
 * failure setters leave a final status unchanged.
 */
package obnonex.apip;

import java.util.ArrayList;
import java.util.Collection;

import obnonex.events.EventsDispatcherConfiguration;

/**
 * Discovery listener for Remote API Discovery.
 * Sends discovery results through the API discovery transport when its transport becomes
 * available.
 *
 */
public class RemoteDiscoveryListener implements ApiDiscoveryAndDeliveryStatus {

	/**
	 * Guards the pending transport and messages, the sender and status transitions;
	 * startSenderIfReady relies on its callers holding it.
	 */
	private final Object lock = new Object();
	private Thread sender;

    private volatile ApiDiscoveryTransport transport;
    private ArrayList<String> messages;

    private volatile long discoveryTimestamp;
	private volatile DiscoveryStatus status;

	/**
	 * Gets an instance of this listener.
	 * 
	 * @param eventsDispatcherConfiguration
	 *            Configuration for discovery.
	 * @return newly created instance of remote discovery listener.
	 */
	public static RemoteDiscoveryListener newInstance(EventsDispatcherConfiguration eventsDispatcherConfiguration) {
		return new RemoteDiscoveryListener(eventsDispatcherConfiguration);
	}

	private final EventsDispatcherConfiguration eventsDispatcherConfiguration;

	private RemoteDiscoveryListener(EventsDispatcherConfiguration eventsDispatcherConfiguration) {
		this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
        this.status = DiscoveryStatus.NOT_STARTED;
    }

    /**
     * Set event transport (API discovery transport) after it becomes available.
     *
     * @param trasport API discovery transport.
     */
	public void setEventTransport(ApiDiscoveryTransport trasport) {
		synchronized (lock) {
			// While a transport is already waiting for results, a second one is ignored.
			if (transport != null) {
				return;
			}
			transport = trasport;
			startSenderIfReady();
		}
	}

    /**
     * This is the only transition that ignores isFinal, so a new discovery run resets a finished
     * status to DELIVERY_IN_PROGRESS.
     */
    public void discoveryStarted(long timestamp) {
        synchronized (lock) {
            status = DiscoveryStatus.DELIVERY_IN_PROGRESS;
        }
        this.discoveryTimestamp = timestamp;
    }

    public void discoveryCompleted(Collection<String> discoveredEndpoints) {
        synchronized (lock) {
            // An empty result needs no transport and no sender thread, so it finishes as SUCCESS
            // at once.
            if (discoveredEndpoints.isEmpty()) {
                status = DiscoveryStatus.SUCCESS;
                return;
            }
            // The copy is an ArrayList, which satisfies the RandomAccess bound of the sender's
            // constructor.
            messages = new ArrayList<String>(discoveredEndpoints);
            startSenderIfReady();
        }
    }

    private void startSenderIfReady() {
        if (transport == null || messages == null) {
            return;
        }

        sender = new Thread(new RemoteDiscoverySender(messages, this, transport,
                eventsDispatcherConfiguration));
        // Both pieces are cleared so that a repeated call cannot start a second sender on the same
        // data.
        messages = null;
        transport = null;
        // As a daemon, the delivery thread does not keep the JVM running at shutdown.
        sender.setDaemon(true);
        sender.setName("Obnonex API Discovery");
        sender.start();
    }

    public void discoveryFailed(Throwable t) {
        synchronized (lock) {
            if (!status.isFinal()) {
                status = DiscoveryStatus.DISCOVERY_FAILED;
            }
        }
	}

    @Override
    public long getDiscoveryTimestamp() {
        return discoveryTimestamp;
    }

    @Override
    public DiscoveryStatus getDiscoveryStatus() {
        return status;
    }

    void setDeliverySuccessfull() {
        synchronized (lock) {
            if (!status.isFinal()) {
                status = DiscoveryStatus.SUCCESS;
            }
        }
    }

    void setDeliveryFailed() {
        synchronized (lock) {
            if (!status.isFinal()) {
                status = DiscoveryStatus.DELIVERY_FAILED;
            }
        }
    }
}
