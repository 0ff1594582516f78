/*
 * Accepts only a 200 response and returns null without reading the body. Any other status,
 * including other 2xx codes such as 204, becomes the IOException from ApiExceptions.badStatusCode.
 */
package obnonex.connectivity.api;

import static java.net.HttpURLConnection.HTTP_OK;

import java.io.IOException;

import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.safezone.Logger;

public final class DummyStatusCodeHandler {

    public static final HttpResponseHandler<Void> HTTP_HANDLER = new HttpResponseHandler<>() {

        @Override
        public Void parseResponse(final Logger logger, final HttpResponse response) throws IOException {
            if (response.getResponseCode() != HTTP_OK) {
                throw ApiExceptions.badStatusCode(response);
            }
            return null;
        }

    };

}
