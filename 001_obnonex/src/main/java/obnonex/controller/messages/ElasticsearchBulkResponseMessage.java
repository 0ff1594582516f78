package obnonex.controller.messages;

import com.obnonex.json.simple.JSONArray;
import com.obnonex.json.simple.JSONObject;

/**
 * Elasticsearch bulk response: {"errors":..,"items":[{"index":{"status":201,...}},...]}, one item per operation.
 */
public final class ElasticsearchBulkResponseMessage extends ResponseMessage {
    private ElasticsearchBulkResponseIndex[] items = new ElasticsearchBulkResponseIndex[0];
    private int requestedElementCount;

    public ElasticsearchBulkResponseMessage() {
    }

    @Override
    public void set(JSONObject json) {
        JSONArray jsonItems = (JSONArray) json.get("items");
        if (jsonItems == null) {
            return;
        }
        items = new ElasticsearchBulkResponseIndex[jsonItems.size()];
        for (int i = 0; i < items.length; i++) {
            // each item holds a single entry keyed by its operation ("index", "create", ...)
            JSONObject operation = (JSONObject) ((JSONObject) jsonItems.get(i)).values().iterator().next();
            Number status = (Number) operation.get("status");
            Object error = operation.get("error");
            items[i] = new ElasticsearchBulkResponseIndex(status == null ? 0 : status.longValue(),
                                                          error != null ? error : operation);
        }
    }

    public ElasticsearchBulkResponseIndex[] getItems() {
        return items;
    }

    public int getRequestedElementCount() {
        return requestedElementCount;
    }

    public void setRequestedElementCount(int requestedElementCount) {
        this.requestedElementCount = requestedElementCount;
    }

    @Override
    public String toString() {
        return super.toString() + ", items : " + items.length + ", requestedElementCount : " + requestedElementCount;
    }
}
