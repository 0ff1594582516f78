/*
 * Base for outgoing JSON messages. getBytes hands the message to JsonMessagesTranslator for
 * encoding, and getMediaType reports JSON. Two helpers add optional ArmrInfo either to a JSON
 * object or to a log string.
 */
package obnonex.controller.messages;

import com.obnonex.json.simple.JSONAware;
import com.obnonex.json.simple.JSONObject;

import java.util.Arrays;

import obnonex.ArmrInfo;
import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.MediaType;
import obnonex.utils.StringUtils;

public abstract class RequestMessage implements JSONAware, SerializableToByteArray {
    @Override
    public byte[] getBytes() {
        return JsonMessagesTranslator.mapRequestMessageToJsonAsBytes(this);
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.APPLICATION_JSON;
    }

    /**
     * Write ArmrInfo to a Json Object
     *
     * @param json    the json object
     * @param armrInfo the information to be written
     */
    protected void writeArmrInfo(JSONObject json, ArmrInfo armrInfo) {
        // With a null armrInfo neither armrVersion nor armrModels is written, rather than writing
        // them with null values.
        if (armrInfo == null) {
            return;
        }
        json.put("armrVersion", ArmrInfo.toString(armrInfo.getVersions()));
        // The models array is wrapped in a List view of the array before it is stored.
        json.put("armrModels", Arrays.asList(armrInfo.getModels()));
    }

    protected void appendArmrInfo(StringBuilder message, ArmrInfo armrInfo) {
        if (armrInfo == null) {
            return;
        }
        // The models are joined with commas here, while the JSON form stores them as a list.
        message.append(", armrVersion: ").append(ArmrInfo.toString(armrInfo.getVersions()))
                .append(", armrModels: ").append(StringUtils.join(armrInfo.getModels(), ","));
    }
}
