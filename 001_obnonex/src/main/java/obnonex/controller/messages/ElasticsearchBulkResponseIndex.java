package obnonex.controller.messages;

/**
 * The outcome of one operation of an Elasticsearch bulk request.
 */
public final class ElasticsearchBulkResponseIndex {
    private final long status;
    private final Object error;

    public ElasticsearchBulkResponseIndex(long status, Object error) {
        this.status = status;
        this.error = error;
    }

    public long getStatus() {
        return status;
    }

    public Object getError() {
        return error;
    }
}
