/*
 * Turns a node status reply into a NodeStatusResponseMessage. Codes 401, 403 and 404 count as
 * expected answers and come back as a message carrying only that code. A 200 has its JSON body
 * mapped onto a fresh message. Any other code raises the status IOException.
 */
package obnonex.connectivity.api;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import java.io.IOException;
import java.io.InputStream;

import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.safezone.Logger;

public final class NodeStatusResponseHandlers {

    /**
     * Response handler for the Node Status API.
     */
    public static final HttpResponseHandler<NodeStatusResponseMessage> DEFAULT_RESPONSE_HANDLER = new HttpResponseHandler<>() {

        @Override
        public NodeStatusResponseMessage parseResponse(final Logger logger, final HttpResponse response) throws IOException {
            final int responseStatusCode = response.getResponseCode();
            // The accepted error codes are tested before the 200 check, so they return instead of
            // throwing. For example, 403 yields new NodeStatusResponseMessage(403), and the body
            // is never read.
            if (isAcceptedErrorResponseCode(responseStatusCode)) {
                return new NodeStatusResponseMessage(responseStatusCode);
            }

            if (responseStatusCode != HTTP_OK) {
                throw ApiExceptions.badStatusCode(response);
            }
            final InputStream inputStream = response.getInputStream();
            return JsonMessagesTranslator.mapJsonToResponseMessage(logger, inputStream, new NodeStatusResponseMessage());
        }

    };

    /**
     * True only for 401, 403 and 404. Every other code, 200 included, gives false.
     */
    static boolean isAcceptedErrorResponseCode(final int httpResponseCode) {
        switch (httpResponseCode) {
            case HTTP_UNAUTHORIZED:
            case HTTP_FORBIDDEN:
            case HTTP_NOT_FOUND:
                return true;

            default:
                return false;
        }
    }

}
