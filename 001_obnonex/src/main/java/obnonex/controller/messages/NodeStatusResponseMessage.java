/*
 * Holds a node status reply parsed from a JSON object by set, plus the HTTP response code
 * inherited from ResponseMessage. set reads each key: it turns pollInterval into a primitive that
 * is zero when the key is missing, copies the version arrays into sets only when they are present,
 * and maps apiDiscovery to a boolean. The getters then expose these values. getNodeStatus turns
 * the raw status string into a ControllerNodeStatus, and the version getters return an empty set
 * when no array was read. The not-found, unauthorized and forbidden checks compare the inherited
 * code with fixed HTTP constants.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONArray;
import com.obnonex.json.simple.JSONObject;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import obnonex.utils.StringUtils;

public final class NodeStatusResponseMessage extends ResponseMessage {
    private String name;
    private String status;
    private long pollInterval;
    private Long eventsBatchSize;
    private Set<Long> supportedApiVersions;
    private Set<Long> supportedEventVersions;
    private boolean triggerApiDiscovery;

    public NodeStatusResponseMessage() {
    }

    /**
     * Used for replies known only by their response code; the other fields keep their defaults
     * until set is called.
     */
    public NodeStatusResponseMessage(int connectionResponseCode) {
        setConnectionResponseCode(connectionResponseCode);
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * Converted again on each call from the raw string, so a later setStatus changes the result;
     * how unknown or null text is handled is left to valueOfOrDefault.
     */
    public ControllerNodeStatus getNodeStatus() {
        return ControllerNodeStatus.valueOfOrDefault(status);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getPollInterval() {
        return pollInterval;
    }

    /**
     * A null argument, which is what set passes when pollInterval is absent, stores 0 instead of
     * failing on unboxing.
     */
    public void setPollInterval(Long pollInterval) {
        this.pollInterval = pollInterval != null ? pollInterval.longValue() : 0;
    }

    public Long getEventsBatchSize() {
        return eventsBatchSize;
    }

    private void setEventsBatchSize(Long eventsBatchSize) {
        this.eventsBatchSize = eventsBatchSize;
    }

    public boolean isNotFound() {
        return connectionResponseCode == HttpURLConnection.HTTP_NOT_FOUND;
    }

    public boolean isUnAuthorized() {
        return connectionResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    public boolean isForbidden() {
        return connectionResponseCode == HttpURLConnection.HTTP_FORBIDDEN;
    }

    /**
     * When an array was read, this returns the stored set itself rather than a copy; otherwise it
     * returns the shared immutable empty set.
     */
    public Set<Long> getApiVersions() {
        return supportedApiVersions == null ? Collections.emptySet() : supportedApiVersions;
    }

    private void setApiVersions(JSONArray jsonApiVersions) {
        supportedApiVersions = readVersionsFromJson(jsonApiVersions);
    }

    public Set<Long> getEventVersions() {
        return supportedEventVersions == null ? Collections.emptySet() : supportedEventVersions;
    }

    private void setEventVersions(JSONArray jsonEventVersions) {
        supportedEventVersions = readVersionsFromJson(jsonEventVersions);
    }

    /**
     * Each element is cast to Long, so a non-integer entry throws ClassCastException; duplicates
     * collapse, e.g. [1, 2, 2] yields {1, 2}.
     */
    private HashSet<Long> readVersionsFromJson(JSONArray jsonVersions) {
        Iterator iterator = jsonVersions.iterator();
        HashSet<Long> collector = new HashSet<>();
        while (iterator.hasNext()) {
            collector.add((Long) iterator.next());
        }
        return collector;
    }

    public boolean isTriggerApiDiscovery() {
        return triggerApiDiscovery;
    }

    public void setTriggerApiDiscovery(boolean triggerApiDiscovery) {
        this.triggerApiDiscovery = triggerApiDiscovery;
    }

    /**
     * Calling set twice on one instance overwrites name, status, poll interval, batch size and the
     * discovery flag, but a version set from the first call survives if the second JSON lacks that
     * array.
     */
    @Override
    public void set(JSONObject json) {
        setName((String) json.get("name"));
        setStatus((String) json.get("status"));
        setPollInterval((Long) json.get("pollInterval"));
        setEventsBatchSize((Long) json.get("eventsBatchSize"));
        JSONArray jsonApiVersions = (JSONArray) json.get("apiVersions");
        if (jsonApiVersions != null) {
            setApiVersions(jsonApiVersions);
        }
        JSONArray jsonEventVersions = (JSONArray) json.get("eventVersions");
        if (jsonEventVersions != null) {
            setEventVersions(jsonEventVersions);
        }
        // Only the exact string ENABLED sets the flag; a missing key, other text or a non-string
        // value gives false.
        setTriggerApiDiscovery("ENABLED".equals(json.get("apiDiscovery")));
    }

    @Override
    public String toString() {
        // Version sets that were never read print as "null" here, while the getters report them as
        // empty.
        return super.toString()
                + ", name: " + name
                + ", status: " + status
                + ", pollInterval: " + pollInterval
                + ", eventsBatchSize: " + eventsBatchSize
                + ", apiVersions: " + (supportedApiVersions == null ? "null" : StringUtils.toString(supportedApiVersions, ","))
                + ", eventVersions: " + (supportedEventVersions == null ? "null" : StringUtils.toString(supportedEventVersions, ","))
                + ", triggerApiDiscovery: " + triggerApiDiscovery;
    }
}
