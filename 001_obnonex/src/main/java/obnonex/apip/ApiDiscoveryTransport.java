package obnonex.apip;

import java.io.IOException;
import java.util.Collection;

import obnonex.connectivity.ClientErrorException;

/**
 * A ClientErrorException makes the sender give up on the delivery, while an IOException makes it
 * retry the same batch after a backoff.
 */
public interface ApiDiscoveryTransport {

    /**
     * Sends API Discovery request.
     *
     * @param messages Collection of api endpoint discovery messages.
     * @throws ClientErrorException in case of http request failure.
     */
    void sendApiDiscoveryRequest(Collection<String> messages) throws ClientErrorException, IOException;

}
