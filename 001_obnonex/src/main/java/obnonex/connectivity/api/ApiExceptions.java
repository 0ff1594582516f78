/*
 * Builds an IOException whose message carries the response's status code, destination and status
 * message, but does not throw it. Each caller shown throws the returned value itself.
 */
package obnonex.connectivity.api;

import java.io.IOException;

import obnonex.connectivity.http.HttpResponse;

public final class ApiExceptions {

    public static IOException badStatusCode(final HttpResponse response) throws IOException {
        final String message = "Response code [" +  response.getResponseCode() + "] for URL[" + response.getDestination() +
            "] - " + response.getResponseMessage();
        return new IOException(message);
    }

}
