/*
 * Carries node registration, node status reports and the rules download to the controller over an
 * AwsHttpTransport. Each call passes the caller's basic authentication and takes its route from
 * the given ControllerApi, so one instance serves both the legacy and the V2 API. Registration and
 * status send the request message's own bytes uncompressed, with headers built from its media
 * type; the rules download writes the reply into a file. The static helpers configure a raw
 * HttpURLConnection: TLS 1.2 where possible, no caching or redirect following, and an optional
 * token header.
 */
package obnonex.connectivity.portal;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.ContentEncoder;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.api.FileDownloadHandler;
import obnonex.connectivity.api.NodeStatusResponseHandlers;
import obnonex.connectivity.api.RegisterNodeResponseHandlers;
import obnonex.connectivity.aws.AwsHttpTransport;
import obnonex.connectivity.aws.JsonWebToken;
import obnonex.connectivity.aws.Tls12Utils;
import obnonex.connectivity.http.UrlFactory;
import obnonex.controller.ControllerApi;
import obnonex.controller.ControllerException;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;
import obnonex.safezone.Logger;

public class PortalMessageTransporter implements MessageTransporter {
    private final AwsHttpTransport httpTransport;
    private final UrlFactory urlFactory;

    public PortalMessageTransporter(UrlFactory urlFactory,
                                    AwsHttpTransport httpTransport) throws ControllerException {
        this.urlFactory = urlFactory;
        this.httpTransport = httpTransport;
    }

    public NodeStatusResponseMessage requestNodeStatus(BasicAuthentication basicAuthorization,
                                                       ControllerApi apiVersion,
                                                       String nodeId,
                                                       NodeStatusRequestMessage request) throws IOException {
        // The route depends on the API version. For node id n1, LEGACY_UNVERSIONED gives
        // /api/nodes/n1/status and V2 gives /api/2/agents/status, which leaves the node id out of
        // the path.
        final URL endpointUrl = urlFactory.getUrl(apiVersion.putNodeStatusRoute(nodeId));
        final Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());

        // Status is sent with PUT and registration below with POST. The response handler turns the
        // reply into the returned message.
        return httpTransport.send(basicAuthorization,
                HttpRequestMethod.PUT,
                endpointUrl,
                headers,
                request.getBytes(),
                ContentEncoder.NO_ENCODING,
                NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }

    public RegisterNodeResponseMessage registerNode(BasicAuthentication basicAuthorization,
                                                    ControllerApi apiVersion,
                                                    RequestMessage request) throws IOException {
        final URL endpointUrl = urlFactory.getUrl(apiVersion.postRegisterNodeRoute());
        final Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());

        return httpTransport.send(basicAuthorization,
                HttpRequestMethod.POST,
                endpointUrl,
                headers,
                request.getBytes(),
                ContentEncoder.NO_ENCODING,
                RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }

    public void fetchRulesToFile(BasicAuthentication basicAuthentication,
                                 ControllerApi apiVersion,
                                 String nodeId,
                                 File target) throws IOException {
        final URL endpointUrl = urlFactory.getUrl(apiVersion.getRulesRoute(nodeId));
        // A fresh map is used instead of the JSON default headers because the reply is a file; the
        // Accept header asks for raw bytes.
        final Map<String, String> headers = new HashMap<String, String>();

        headers.put("Accept", "application/octet-stream");

        // This is a GET with no body. FileDownloadHandler is given the target file and receives
        // the reply, so the method returns nothing.
        httpTransport.query(basicAuthentication, HttpRequestMethod.GET, endpointUrl, headers,
                new FileDownloadHandler(target));
    }
    // END PUBLIC QUERY INTERFACE

    /**
     * Forces use of TLSv1.2 where supported on HTTPS connections.
     * Connections that are not HTTPS are left unchanged.
     */
    public static void forceTls12IfSupported(Logger logger, HttpURLConnection conn) {
        try {
            // The cast fails for a plain HTTP connection, and ignoring that ClassCastException is
            // how such connections stay untouched.
            Tls12Utils.forceTls12IfSupported(logger, (HttpsURLConnection) conn);
        } catch (ClassCastException ignore) {
        }
    }

    public static void customizeConnection(HttpURLConnection conn) {
        // With redirect following off, a 3xx reply comes back to the caller instead of being
        // followed elsewhere. With caches off, each request has to reach the server.
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
    }

    public static void setJsonWebToken(HttpURLConnection conn, JsonWebToken jsonWebToken) {
        // The header is set only when a token is present; otherwise the connection is sent without
        // it.
        if (jsonWebToken.isPresent()) {
            conn.setRequestProperty(JsonWebToken.HTTP_HEADER_NAME, jsonWebToken.getValue());
        }
    }

}
