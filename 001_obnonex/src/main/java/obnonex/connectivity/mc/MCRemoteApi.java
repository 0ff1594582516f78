/*
 * Wires the two transporters that make up a RemoteApi around one DefaultHttpTransport, so message
 * and event traffic share its logger, privileged context and proxy setting.
 */
package obnonex.connectivity.mc;

import obnonex.connectivity.ElasticsearchCredentials;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RemoteApi;
import obnonex.connectivity.http.DefaultHttpTransport;
import obnonex.connectivity.http.HttpTransport;
import obnonex.connectivity.http.UrlFactory;
import obnonex.privileges.SimplePrivilegedContext;
import obnonex.safezone.Logger;

public final class MCRemoteApi
{
    private MCRemoteApi()
    {
        // Throwing, and not just being private, also blocks creation through reflection. The class
        // offers only the static makeApi.
        throw new UnsupportedOperationException();
    }

    public static RemoteApi makeApi(final Logger logger,
                                    final UrlFactory mcUrlFactory,
                                    final UrlFactory elasticsearchUrlFactory,
                                    final ElasticsearchCredentials elasticsearchCredentials,
                                    final String controllerModeLabel,
                                    final SimplePrivilegedContext privilegedContext,
                                    final boolean useJavaHttpProxy)
    {
        // controllerModeLabel and useJavaHttpProxy are consumed only by the transport.
        final HttpTransport httpTransport = new DefaultHttpTransport(logger, controllerModeLabel, privilegedContext,
                                                                     useJavaHttpProxy);
        // Controller messages use mcUrlFactory with credentials passed on each call. Events use
        // elasticsearchUrlFactory with the stored Elasticsearch credentials.
        final MessageTransporter messageTransporter = new MCMessageTransporter(mcUrlFactory, httpTransport);
        final EventsTransporter eventTransporter = new MCEventTransporter(logger, elasticsearchUrlFactory,
                                                                          elasticsearchCredentials, httpTransport);
        return new RemoteApi(eventTransporter, messageTransporter);
    }
}
