package valvirel.core.ai.apip;

/** Mirrors obnonex.apip.SimpleDiscoveryRequestStatus: whether the controller asks for an API discovery. */
public interface ApiDiscoveryRequestStatus {

    boolean shouldDiscover();

    String getNodeId();

    void addChangeListener(Runnable callback);
}
