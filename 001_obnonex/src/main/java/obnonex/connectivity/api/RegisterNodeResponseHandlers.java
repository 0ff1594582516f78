/*
 * Handles a Register Node reply. A 200 response has its JSON body mapped by JsonMessagesTranslator
 * onto a new RegisterNodeResponseMessage. Any other status raises the IOException from
 * ApiExceptions.badStatusCode.
 */
package obnonex.connectivity.api;

import static java.net.HttpURLConnection.HTTP_OK;

import java.io.IOException;
import java.io.InputStream;

import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.safezone.Logger;

public final class RegisterNodeResponseHandlers {

    /**
     * Response handler for the Register Node API.
     */
    public static final HttpResponseHandler<RegisterNodeResponseMessage> DEFAULT_RESPONSE_HANDLER = new HttpResponseHandler<>() {

        @Override
        public RegisterNodeResponseMessage parseResponse(final Logger logger, final HttpResponse response) throws IOException {
            // Only 200 counts as success, so 201 or 204 would also throw here.
            if (response.getResponseCode() != HTTP_OK) {
                throw ApiExceptions.badStatusCode(response);
            }
            final InputStream inputStream = response.getInputStream();
            // A new message object is created on each call, so the shared static handler keeps no
            // per-response state between calls.
            return JsonMessagesTranslator.mapJsonToResponseMessage(logger, inputStream, new RegisterNodeResponseMessage());
        }

    };

}
