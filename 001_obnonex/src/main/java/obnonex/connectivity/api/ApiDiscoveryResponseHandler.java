/*
 * Maps the status of an API discovery reply to an outcome. A 200 returns null without reading the
 * body. Codes 400 through 499 raise ClientErrorException. Every other code raises the generic
 * IOException built by ApiExceptions.badStatusCode.
 */
package obnonex.connectivity.api;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_OK;

import java.io.IOException;

import obnonex.connectivity.ClientErrorException;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.safezone.Logger;

public final class ApiDiscoveryResponseHandler {

    public static final HttpResponseHandler<Void> HTTP_HANDLER = new HttpResponseHandler<>() {

        @Override
        public Void parseResponse(final Logger logger, final HttpResponse response) throws IOException {
            final int statusCode = response.getResponseCode();
            if (statusCode==HTTP_OK) {
                return null;
            }
            // Client errors get their own exception type, apart from the IOException thrown below.
            // For example, 404 lands here, while 302 or 503 falls through to the generic
            // exception.
            if (HTTP_BAD_REQUEST<=statusCode && statusCode<=499) {
                final String message = "Response code [" +  statusCode + "] for URL[" + response.getDestination() +
                    "] - " + response.getResponseMessage();
                throw new ClientErrorException(message);
            }
            throw ApiExceptions.badStatusCode(response);
        }

    };

}
