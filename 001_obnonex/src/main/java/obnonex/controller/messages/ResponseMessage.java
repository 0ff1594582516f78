/*
 * Base for parsed replies. It holds the HTTP code, which defaults to 200 so that a reply created
 * without one counts as OK, and it leaves JSON parsing to subclasses through set.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

import java.net.HttpURLConnection;

public abstract class ResponseMessage {
    protected int connectionResponseCode = HttpURLConnection.HTTP_OK;

    public void setConnectionResponseCode(int connectionResponseCode) {
        this.connectionResponseCode = connectionResponseCode;
    }

    public int getConnectionResponseCode() {
        return connectionResponseCode;
    }

    public boolean isOK() {
        return connectionResponseCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * Each subclass reads its own keys from the decoded reply body.
     */
    public abstract void set(JSONObject response);

    @Override
    public String toString() {
        return "connectionResponseCode : " + getConnectionResponseCode();
    }
}
