/*
 * Converts a response into a typed result, logging through the given Logger.
 */
package obnonex.connectivity.http;

import java.io.IOException;

import obnonex.safezone.Logger;

public interface HttpResponseHandler<T> {
    T parseResponse(Logger logger, HttpResponse response) throws IOException;
}
