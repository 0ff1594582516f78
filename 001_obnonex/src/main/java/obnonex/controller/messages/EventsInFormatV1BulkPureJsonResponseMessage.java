package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

/**
 * Response to events posted as a JSON array; only its HTTP status matters.
 */
public final class EventsInFormatV1BulkPureJsonResponseMessage extends ResponseMessage {

    public EventsInFormatV1BulkPureJsonResponseMessage() {
    }

    @Override
    public void set(JSONObject response) {
    }
}
