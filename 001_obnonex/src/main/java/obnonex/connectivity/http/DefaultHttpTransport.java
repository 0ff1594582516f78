/*
 * Performs one HTTP request per exchange call over HttpURLConnection. It adds length and Basic
 * authorization headers to the caller's map and opens a connection with or without the JVM proxy
 * settings. It then writes the body if present and hands the response to the caller's handler. The
 * whole request runs between startPrivilegedContext and endPrivilegedContext, and the connection
 * is disconnected after the handler returns or throws.
 */
package obnonex.connectivity.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import obnonex.Messages;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.privileges.SimplePrivilegedContext;
import obnonex.safezone.Logger;

public class DefaultHttpTransport extends HttpTransport {
    private static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Timeouts in milliseconds: 20 seconds to connect and 50 seconds to wait for data.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 20_000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 50_000;
    private final Logger logger;
    private final String controllerModeLabel;
    private final SimplePrivilegedContext privilegedContext;
    private final boolean useJavaHttpProxy;

    public DefaultHttpTransport(Logger logger,
                                String controllerModeLabel,
                                SimplePrivilegedContext privilegedContext,
                                boolean useJavaHttpProxy) {
        this.logger = logger;
        this.controllerModeLabel = controllerModeLabel;
        this.privilegedContext = privilegedContext;
        this.useJavaHttpProxy = useJavaHttpProxy;
    }

    @Override
    protected <T> T exchange(BasicAuthentication authentication,
                             HttpRequestMethod method,
                             URL destination,
                             Map<String, String> headers,
                             byte[] content,
                             HttpResponseHandler<T> responseHandler) throws IOException {

        // The headers map is changed in place, so the caller must pass a mutable map, and the
        // added entries remain in it after the call.
        if (content != null) {
            headers.put("Content-Length", Integer.toString(content.length));
        }

        // No Authorization header is sent when authentication is null or equals
        // AGENT_NOT_REGISTERED.
        if (authentication != null && !BasicAuthentication.AGENT_NOT_REGISTERED.equals(authentication)) {
            headers.put(AUTHORIZATION_HEADER, authentication.basicAuthFormat());
        }

        privilegedContext.startPrivilegedContext();
        try {
            // With useJavaHttpProxy false, Proxy.NO_PROXY makes the connection go direct even if
            // proxy system properties are set.
            HttpURLConnection conn = (HttpURLConnection) (useJavaHttpProxy ? destination.openConnection() : destination.openConnection(Proxy.NO_PROXY));
            customizeConnection(conn);
            conn.setDoInput(true);
            // Output is enabled only when there is a body; query calls pass null content.
            conn.setDoOutput(content != null);
            conn.setRequestMethod(method.name());
            for (String headerKey : headers.keySet()) {
                conn.setRequestProperty(headerKey, headers.get(headerKey));
            }

            if (content != null) {
                OutputStream connStream = conn.getOutputStream();
                try {
                    connStream.write(content);
                } finally {
                    connStream.close();
                }
            }
            try {
                // The handler runs inside this try so the response stream is still open while it
                // reads; disconnect runs only afterward.
                conn.connect();
                return responseHandler.parseResponse(logger, new UrlConnectionHttpResponse(conn));
            } catch (SSLHandshakeException handshakeException) {
                logger.severe(Messages.handshakeExceptionMessage(controllerModeLabel));
                throw handshakeException;
            } finally {
                conn.disconnect();
            }
        } finally {
            // Ends the privileged context even if opening the connection or writing the body
            // throws.
            privilegedContext.endPrivilegedContext();
        }
    }

    private static void customizeConnection(HttpURLConnection conn) {
        // Redirects are not followed, so a 3xx response reaches the handler as it is.
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
    }
}
