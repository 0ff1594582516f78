/*
 * Carries controller node messages over an HttpTransport: status updates, node registration and
 * rule downloads. Each call gets a route from the ControllerApi version object, turns it into a
 * URL with the urlFactory, and sends it with credentials supplied per call rather than stored
 * here. Status and registration send the request's own bytes, with headers built from its media
 * type, and decode the reply with a matching response handler. Rules are streamed to a file.
 */
package obnonex.connectivity.mc;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.CommonHttpHeaders;
import obnonex.connectivity.HttpRequestMethod;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.api.FileDownloadHandler;
import obnonex.connectivity.api.NodeStatusResponseHandlers;
import obnonex.connectivity.api.RegisterNodeResponseHandlers;
import obnonex.connectivity.http.HttpTransport;
import obnonex.connectivity.http.UrlFactory;
import obnonex.controller.ControllerApi;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;

public class MCMessageTransporter implements MessageTransporter
{
    private final HttpTransport httpTransport;
    private final UrlFactory urlFactory;

    public MCMessageTransporter(final UrlFactory urlFactory, final HttpTransport httpTransport)
    {
        this.urlFactory = urlFactory;
        this.httpTransport = httpTransport;
    }

    @Override
    public NodeStatusResponseMessage requestNodeStatus(final BasicAuthentication basicAuthorization,
                                                       final ControllerApi apiVersion,
                                                       final String nodeId, final NodeStatusRequestMessage request)
        throws IOException
    {
        // The node id is placed into the route by the API version object, so the same transporter
        // serves whichever ControllerApi the caller selects.
        final URL endpointUrl = urlFactory.getUrl(apiVersion.putNodeStatusRoute(nodeId));
        final Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());

        // Status goes out with PUT and registration below with POST. Both bodies come straight
        // from request.getBytes().
        return httpTransport.send(basicAuthorization, HttpRequestMethod.PUT, endpointUrl, headers, request.getBytes(),
                                  NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }

    @Override
    public RegisterNodeResponseMessage registerNode(final BasicAuthentication basicAuthorization,
                                                    final ControllerApi apiVersion,
                                                    final RequestMessage request) throws IOException
    {
        final URL endpointUrl = urlFactory.getUrl(apiVersion.postRegisterNodeRoute());
        final Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());

        return httpTransport.send(basicAuthorization, HttpRequestMethod.POST, endpointUrl, headers, request.getBytes(),
                                  RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER);
    }

    @Override
    public void fetchRulesToFile(final BasicAuthentication basicAuthentication,
                                 final ControllerApi apiVersion,
                                 final String nodeId,
                                 final File target) throws IOException
    {
        final URL endpointUrl = urlFactory.getUrl(apiVersion.getRulesRoute(nodeId));
        // A fresh map holds the only header, an Accept for raw bytes. No Content-Type is set
        // because a GET carries no body.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/octet-stream");
        // query is used instead of send because there is no request body. FileDownloadHandler
        // receives the response along with the target file.
        httpTransport.query(basicAuthentication, HttpRequestMethod.GET, endpointUrl, headers,
                            new FileDownloadHandler(target));
    }
}
