package obnonex.apip;

/**
 * Enumeration of discovery statuses.
 *
 */
public enum DiscoveryStatus {

    /**
     * Initial state. Nothing has happened.
     */
    NOT_STARTED,
    /**
     * Discovery has started and its results are not yet delivered.
     */
    DELIVERY_IN_PROGRESS,
    /**
     * Discovery results were delivered.
     */
    SUCCESS,
    /**
     * Error occurred during API discovery.
     */
    DISCOVERY_FAILED,
    /**
     * Error occurred while delivering the results.
     */
    DELIVERY_FAILED;

    /**
     * Checks if this DiscoveryStatus is final.
     *
     * @return true in case this status is final.
     */
    public boolean isFinal() {
        // Listeners never replace a final status, except when a new discovery starts or an empty
        // result is reported; the other two statuses may still change.
        return this == SUCCESS || this == DISCOVERY_FAILED || this == DELIVERY_FAILED;
    }

}
