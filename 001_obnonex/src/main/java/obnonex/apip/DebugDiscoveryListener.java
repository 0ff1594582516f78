/*
 * Records discovery progress for debug runs and writes the discovered endpoints to a local file
 * instead of sending them anywhere. discoveryStarted stores the timestamp and moves the status to
 * DELIVERY_IN_PROGRESS. discoveryCompleted writes the file and ends in SUCCESS or DELIVERY_FAILED,
 * and discoveryFailed ends in DISCOVERY_FAILED. Status and timestamp are volatile, so the getters
 * see updates made on the discovery thread.
 */
package obnonex.apip;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Discovery in debug mode: listener just saves discovery result in a file.
 *
 */
public final class DebugDiscoveryListener implements ApiDiscoveryAndDeliveryStatus {

	private final File outputFile;

    private volatile long discoveryTimestamp;
	private volatile DiscoveryStatus status;

    /**
     * Constructor.
     *
     * @param outputFile Output file where discovery result is written.
     */
	public DebugDiscoveryListener(File outputFile) {
        this.outputFile = outputFile;
        status = DiscoveryStatus.NOT_STARTED;
	}

	public void discoveryStarted(long timestamp) {
        this.discoveryTimestamp = timestamp;
        status = DiscoveryStatus.DELIVERY_IN_PROGRESS;
	}

    public void discoveryCompleted(Collection<String> discoveredEndpoints) {
        try {
            FileWriter writer = new FileWriter(outputFile);
            try {
                // Endpoints are written verbatim, one per line inside brackets: ["a","b"] gives
                // "[\n  a,\n  b\n]", and an empty collection gives "[\n]".
                writer.write('[');
                Iterator<String> itr = discoveredEndpoints.iterator();
                if (itr.hasNext()) {
                    writer.write("\n  ");
                    writer.write(itr.next());
                }
                while (itr.hasNext()) {
                    writer.write(",\n  ");
                    writer.write(itr.next());
                }
                writer.write("\n]");
            } finally {
                writer.close();
            }
            // A status that is already final, such as DISCOVERY_FAILED, is kept.
            if (!status.isFinal()) {
                status = DiscoveryStatus.SUCCESS;
            }
        } catch (IOException ignored) {
            if (!status.isFinal()) {
                status = DiscoveryStatus.DELIVERY_FAILED;
            }
        }
    }

    public void discoveryFailed(Throwable t) {
        if (!status.isFinal()) {
            status = DiscoveryStatus.DISCOVERY_FAILED;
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
}
