package obnonex.apip;

/**
 * State returned to agent implementation to show
 * discovery progress (in discovery thread) and delivery progress (in delivery threads).
 * Implements the "Listener" pattern in API Discovery
 *
 */
public interface ApiDiscoveryAndDeliveryStatus {

    /**
     * Timestamp of API discovery
     *
     * @return timestamp of API discovery
     */
    long getDiscoveryTimestamp();

    /**
     * Delivery status of API discovery
     *
     * @return  delivery status
     */
    DiscoveryStatus getDiscoveryStatus();

}
