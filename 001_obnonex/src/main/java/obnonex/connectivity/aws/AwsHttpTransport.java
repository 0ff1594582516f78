/*
 * Sends one HTTP request to the controller and hands the reply to a caller-supplied handler. send
 * and query both lead into exchange. It first adds the content, authorization and organisation
 * headers, then lets the shared AwsHttpAuthenticator add its data over the finished header set.
 * Next it opens the connection inside the privileged context, applies timeouts and TLS settings,
 * writes any body and parses the reply. A token found in the reply header is stored back on the
 * authenticator, so later calls through the same transport pick it up.
 */
package obnonex.connectivity.aws;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import obnonex.Messages;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.ContentEncoder;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.connectivity.http.UrlConnectionHttpResponse;
import obnonex.controller.ControllerApi;
import obnonex.privileges.SimplePrivilegedContext;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public final class AwsHttpTransport {
    /**
     * Every connection gets a 20 second connect timeout and a 50 second read timeout, set by
     * customizeConnection.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 20_000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 50_000;

    private final Logger logger;
    private final AwsHttpAuthenticator authenticator;
    private final String orgId;
    private final String controllerModeLabel;
    private final SimplePrivilegedContext privilegedContext;
    /**
     * When false, connections are opened with Proxy.NO_PROXY and so ignore any JVM-wide proxy
     * settings; when true, the default proxy selection applies.
     */
    private final boolean useJavaHttpProxy;

    public AwsHttpTransport(final AwsHttpAuthenticator authenticator, final String orgId, final Logger logger,
                            final String controllerModeLabel, final SimplePrivilegedContext privilegedContext,
                            final boolean useJavaHttpProxy) {
        this.authenticator = authenticator;
        this.orgId = orgId;
        this.logger = logger;
        this.controllerModeLabel = controllerModeLabel;
        this.privilegedContext = privilegedContext;
        this.useJavaHttpProxy = useJavaHttpProxy;
    }

    /**
     * For requests with a body, content needs a non-null encoder, because exchange asks the
     * encoder for the encoding and has it write the bytes.
     */
    public <T> T send(final BasicAuthentication authentication,
                      final HttpRequestMethod method,
                      final URL destination,
                      final Map<String, String> headers,
                      final byte[] content,
                      final ContentEncoder encoder,
                      final HttpResponseHandler<T> responseHandler)
            throws IOException {
        return exchange(authentication,
                method,
                destination,
                headers,
                content,
                encoder,
                responseHandler);
    }

    /**
     * Passing null content and encoder skips the Content-Length and Content-Encoding headers and
     * leaves output disabled on the connection.
     */
    public <T> T query(final BasicAuthentication authentication,
                       final HttpRequestMethod method,
                       final URL destination,
                       final Map<String, String> headers,
                       final HttpResponseHandler<T> responseHandler)
            throws IOException {
        return exchange(authentication,
                method,
                destination,
                headers,
                null,
                null,
                responseHandler);
    }

    /**
     * headers must be a mutable map, since entries are added to the caller's own map; a 10-byte
     * body, for example, adds Content-Length: 10.
     */
    private <T> T exchange(final BasicAuthentication authentication,
                           final HttpRequestMethod method,
                           final URL destination,
                           Map<String, String> headers,
                           final byte[] content,
                           final ContentEncoder encoder,
                           final HttpResponseHandler<T> responseHandler)
            throws IOException {
        // These headers must be in place before the request is signed
        if (content != null) {
            headers.put("Content-Length", Integer.toString(content.length));
            if (encoder.getContentEncoding() != null) {
                headers.put("Content-Encoding", encoder.getContentEncoding());
            }
        }

        // No authorization header is sent when authentication is null or is the
        // AGENT_NOT_REGISTERED value.
        if (authentication != null && !BasicAuthentication.AGENT_NOT_REGISTERED.equals(authentication)) {
            headers.put(ControllerApi.HTTP_REQUEST_AUTH_HEADER_NAME, authentication.basicAuthFormat());
        }

        headers.put(ControllerApi.HTTP_REQUEST_ORG_ID_HEADER_NAME, orgId);

        // Runs after every header above is set, so the authenticator sees the complete header map
        // together with the raw content bytes.
        authenticator.addAuthenticationData(destination, method, headers, content);

        // Started before the try, so the outer finally only ends a context that was actually
        // started; the context stays open until the reply is parsed and the connection is closed.
        privilegedContext.startPrivilegedContext();
        try {

        final HttpURLConnection conn;

        if (useJavaHttpProxy) {
            conn = (HttpURLConnection) destination.openConnection();
        } else {
            conn = (HttpURLConnection) destination.openConnection(Proxy.NO_PROXY);
        }

        customizeConnection(conn);

        forceTls12IfSupported(logger, conn);

        conn.setDoInput(true);
        conn.setDoOutput(content != null);

        conn.setRequestMethod(method.name());

        for (String headerKey : headers.keySet()) {
            conn.setRequestProperty(headerKey, headers.get(headerKey));
        }

        if (content != null) {
            // getOutputStream opens the connection implicitly, so it is already connected when
            // connect is called below and that call has no further effect.
            final OutputStream connStream = conn.getOutputStream();
            try {
                encoder.writeTo(content, connStream);
            } finally {
                connStream.close();
            }
        }

        try {
            conn.connect();

            // If the connection comes with a token, we have to ensure
            // that token value is stored to be added to the following requests
            final String responseJsonWebToken = conn.getHeaderField(JsonWebToken.HTTP_HEADER_NAME);
            // A blank or absent header leaves the previously stored token in place.
            if (!StringUtils.isBlank(responseJsonWebToken)) {
                authenticator.setJsonWebToken(JsonWebToken.makeFromValue(responseJsonWebToken));
            }
            // The handler must read everything it needs here, because the finally block
            // disconnects right after.
            return responseHandler.parseResponse(logger, new UrlConnectionHttpResponse(conn));
        } catch (final SSLHandshakeException handshakeException) {
            // Only handshake failures get this extra log naming the controller mode before being
            // rethrown; other IOExceptions pass up without it.
            logger.severe(Messages.handshakeExceptionMessage(controllerModeLabel));
            throw handshakeException;
        } finally {
            conn.disconnect();
        }
        } finally {
            privilegedContext.endPrivilegedContext();
        }
    }

    private static void customizeConnection(final HttpURLConnection conn) {
        conn.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply reaches the response handler as it is.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
    }

    private static void forceTls12IfSupported(final Logger logger, final HttpURLConnection conn) {
        // Plain HTTP connections have no TLS settings to force
        if (!(conn instanceof HttpsURLConnection)) {
            return;
        }

        try {
            Tls12Utils.forceTls12IfSupported(logger, (HttpsURLConnection) conn);
        } catch (ClassCastException ignore) {
            // Ignored: the connection is used with its default TLS settings
        }
    }
}
