/*
 * Runs on the delivery thread and sends the endpoint list in consecutive batches through the
 * transport, tracking progress in messageOffset. Each batch is retried with growing backoff on
 * IOException, while a ClientErrorException marks delivery failed and stops. When every batch is
 * sent, the listener is told of success. Any throwable, including an interrupt during backoff,
 * marks delivery failed.
 */
package obnonex.apip;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

import obnonex.connectivity.ClientErrorException;
import obnonex.events.EventsDispatcherConfiguration;

/**
 * Delivers discovered API endpoints in batches through the API discovery transport.
 */
final class RemoteDiscoverySender implements Runnable {

    private final List<String> messages;
	private final RemoteDiscoveryListener listener;

	private final ApiDiscoveryTransport transport;
	private final EventsDispatcherConfiguration eventsDispatcherConfiguration;

	private int messageOffset;

	<T extends List<String> & RandomAccess> RemoteDiscoverySender(T messages,
                                                                  RemoteDiscoveryListener listener,
                                                                  ApiDiscoveryTransport transport,
                                                                  EventsDispatcherConfiguration eventsDispatcherConfiguration) {
		this.messages = messages;
		this.listener = listener;
		this.transport = transport;
		this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
	}

	@Override
	public void run() {
		try {
			while (messageOffset < messages.size()) {
				// The batch size is read again for each batch; with 25 messages and size 10 the
				// batches are [0,10), [10,20) and [20,25).
				int batchSize = Math.min(eventsDispatcherConfiguration.getEventsBatchSize(), messages.size() - messageOffset);
				List<String> batch = messages.subList(messageOffset, messageOffset + batchSize);

				// sendMessage has already marked the failure, so the remaining batches are
				// dropped.
				if (!sendMessage(batch))
					return;
				messageOffset += batchSize;
			}
            listener.setDeliverySuccessfull();
		} catch (Throwable t) {
            listener.setDeliveryFailed();
		}
	}

    private boolean sendMessage(Collection<String> messages) throws InterruptedException {
        // Each batch gets a fresh backoff, so the first retry wait for a batch starts again at 100
        // ms.
        OperationBackoff backoff = new OperationBackoff();
        while (true) {
            try {
                transport.sendApiDiscoveryRequest(messages);
                return true;
            } catch (ClientErrorException e) {
                listener.setDeliveryFailed();
                return false;
            } catch (IOException e) {
                backOff(backoff.next());
            }
        }
    }

    // an interrupt (e.g. the executor shutting down) ends the delivery
    private static void backOff(int timeout) throws InterruptedException {
        long now = System.currentTimeMillis();
        long deadline = now + timeout;
        // Sleeping again until the deadline covers early wakeups, so the full wait elapses unless
        // the thread is interrupted.
        while (now < deadline) {
            Thread.sleep(deadline - now);
            now = System.currentTimeMillis();
        }
    }

}
