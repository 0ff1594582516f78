/*
 * Converts request messages to UTF-8 JSON bytes, and fills a caller-supplied response message from
 * a JSON stream. Parse failures are logged as severe rather than thrown, so the caller gets back
 * the same response object, unchanged by the parse.
 */
package obnonex.connectivity;

import com.obnonex.json.simple.JSONObject;
import com.obnonex.json.simple.JSONValue;
import com.obnonex.json.simple.parser.JSONParser;
import com.obnonex.json.simple.parser.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import obnonex.Messages;
import obnonex.controller.messages.RequestMessage;
import obnonex.controller.messages.ResponseMessage;
import obnonex.safezone.Logger;

public abstract class JsonMessagesTranslator {

  public static <Q extends RequestMessage> byte[] mapRequestMessageToJsonAsBytes(final Q requestMessage) {
    return JSONValue.toJSONString(requestMessage).getBytes(StandardCharsets.UTF_8);
  }

  public static <S extends ResponseMessage> S mapJsonToResponseMessage(final Logger logger, final InputStream in,
      final S responseMessage) throws IOException {

    // available() is only an estimate of readable bytes, so this log line is approximate.
    logger.debug("JsonMessageTranslator.mapJsonToResponseMessage() received aproximately [" + in.available() + "] bytes");

    try {
      final JSONObject json = (JSONObject) new JSONParser().parse(read(in));
      // The parsed object is handed to the message's set method, which fills the caller's instance
      // in place.
      responseMessage.set(json);
    } catch (ParseException exception) {
      logger.severe(Messages.jsonDecodingFailed(exception.getMessage()));
    }

    logger.debug("JsonMessageTranslator.mapJsonToResponseMessage() = " + responseMessage);

    return responseMessage;
  }

  /**
   * Reads the whole stream into memory, 1024 bytes at a time, until read returns -1.
   */
  private static String read(final InputStream inputStream) throws IOException {
    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int length;
    while ((length = inputStream.read(buffer)) != -1) {
      result.write(buffer, 0, length);
    }
    // Decoding only after all bytes are collected keeps a multibyte UTF-8 character split across
    // two reads intact.
    return result.toString("UTF-8");
  }

}
