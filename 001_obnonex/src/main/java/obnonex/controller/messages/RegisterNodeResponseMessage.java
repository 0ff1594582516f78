package obnonex.controller.messages;

import com.obnonex.json.simple.JSONObject;

public final class RegisterNodeResponseMessage extends ResponseMessage {
    static final String NODE_ID_JSON_KEY = "nodeId";
    static final String PASSWORD_JSON_KEY = "password";

    private Object nodeId;
    private String password;

    public RegisterNodeResponseMessage() {
    }

    @Override
    public void set(JSONObject json) {
        nodeId = json.get(NODE_ID_JSON_KEY);
        password = (String) json.get(PASSWORD_JSON_KEY);
    }

    public boolean isNodeIdSet() {
        return nodeId != null && nodeId.toString().length() != 0;
    }

    public String getNodeIdString() {
        return nodeId == null ? null : nodeId.toString();
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return super.toString() + ", nodeId : " + nodeId + ", password set : " + (password != null);
    }
}
