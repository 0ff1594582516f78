/*
 * Contract for messages that provide their own encoded body and media type.
 */
package obnonex.controller.messages;

import obnonex.connectivity.MediaType;

public interface SerializableToByteArray {
    byte[] getBytes();

    MediaType getMediaType();
}
