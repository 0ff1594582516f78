/*
 * Wires one RemoteApi for the portal. The AWS keys feed an authenticator, which a single
 * AwsHttpTransport uses; the message and events transporters share that transport and one
 * UrlFactory. The objects are built in dependency order, each needing the one before it.
 */
package obnonex.connectivity.portal;

import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RemoteApi;
import obnonex.connectivity.aws.AwsHttpAuthenticator;
import obnonex.connectivity.aws.AwsHttpTransport;
import obnonex.connectivity.aws.AwsKeys;
import obnonex.connectivity.http.UrlFactory;
import obnonex.controller.ControllerException;
import obnonex.privileges.SimplePrivilegedContext;
import obnonex.safezone.Logger;

public class PortalRemoteApi {
    /**
     * Throwing here blocks instantiation even through reflection, leaving the static makeApi as
     * the only entry point.
     */
    private PortalRemoteApi() {
        throw new UnsupportedOperationException();
    }

    public static RemoteApi makeApi(final Logger logger,
                                    final UrlFactory urlFactory,
                                    final String orgId,
                                    final String controllerLabel,
                                    final AwsKeys awsKeys,
                                    final SimplePrivilegedContext privilegedContext,
                                    final boolean useJavaHttpProxy) throws ControllerException {

        final AwsHttpAuthenticator awsAuthenticator =
                new AwsHttpAuthenticator(awsKeys, logger);

        // orgId, controllerLabel, privilegedContext and the proxy flag all go to this one
        // transport, so both transporters send with identical settings.
        final AwsHttpTransport awsHttpTransport =
                new AwsHttpTransport(awsAuthenticator,
                        orgId,
                        logger,
                        controllerLabel,
                        privilegedContext,
                        useJavaHttpProxy);

        final MessageTransporter messageTransporter =
                new PortalMessageTransporter(urlFactory,
                        awsHttpTransport);

        final EventsTransporter eventTransporter =
                new PortalEventsTransporter(logger,
                        urlFactory,
                        awsHttpTransport);

        return new RemoteApi(eventTransporter, messageTransporter);
    }
}
