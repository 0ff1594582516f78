/*
 * Builds HTTP header maps that set Content-Type from a MediaType and Charset to UTF-8. The JSON
 * variant exists once as a read-only shared map, and callers get mutable copies of it.
 */
package obnonex.connectivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class CommonHttpHeaders {

  public static final Map<String, String> JSON_UTF8_HTTP_HEADERS;

  static {
    final Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", MediaType.APPLICATION_JSON.getContentType());
    headers.put("Charset", "UTF-8");
    // Wrapping keeps the shared constant read-only, so a put on it throws.
    JSON_UTF8_HTTP_HEADERS = Collections.unmodifiableMap(headers);
  }

  public static Map<String, String> makeDefaultHttpHeadersForJsonMessage() {
    // Returns a fresh copy so callers can add headers without touching the shared constant.
    return new HashMap<String, String>(JSON_UTF8_HTTP_HEADERS);
  }

  public static Map<String, String> makeHttpHeaders(final MediaType mediaType) {
    final Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", mediaType.getContentType());
    headers.put("Charset", "UTF-8");
    return headers;
  }

}
