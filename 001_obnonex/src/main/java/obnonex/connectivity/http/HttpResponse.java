/*
 * A read-only view of a completed HTTP exchange, giving the status, headers, body stream and the
 * destination the request was sent to.
 */
package obnonex.connectivity.http;

import java.io.IOException;
import java.io.InputStream;

public interface HttpResponse {
    int getResponseCode() throws IOException;
    String getHeader(String headerName) throws IOException;
    InputStream getInputStream() throws IOException;
    String getResponseMessage() throws IOException;
    String getDestination();
}
