package obnonex.apip;

/**
 * Debugging helper methods.
 * 
 */
public class ApipDebugHelpers {

	private static final String DEBUG_NODE_ID = "123";

	/**
	 * Schedule API Discovery request after a timeout. Used for debugging of
	 * API Discovery.
	 * 
	 * @param apiDiscoveryStatus Discovery status of our application.
	 * @param timeoutMS Timeout in milliseconds.
	 */
	public static void scheduleApiDiscovery(final SimpleDiscoveryRequestStatus apiDiscoveryStatus, final int timeoutMS) {
		new Thread() {			
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				long deadline = now + timeoutMS;
				// Loops because sleep can return early; the interrupt is swallowed, so the full
				// timeout always passes before discovery is requested.
				while(now < deadline) {
					try {
						Thread.sleep(deadline - now);
					} catch (InterruptedException ignored) {
						// ignored
					}
					now = System.currentTimeMillis();
				}
				// Each setter runs the status change listeners on this thread, so they run twice.
				apiDiscoveryStatus.setShouldDiscover(true);
				apiDiscoveryStatus.setNodeId(DEBUG_NODE_ID);
			}
		}.start();
	}
}
