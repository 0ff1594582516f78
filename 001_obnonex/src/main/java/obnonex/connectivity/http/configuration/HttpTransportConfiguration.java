/*
 * Describes how a service is reached: either directly, or through a relay on localhost at a given
 * port. Each instance holds the real service endpoint, an agent target endpoint and an optional
 * relay port. createTransportFromProperties reads the service endpoint through
 * HttpEndpointConfiguration.fromProperties and chooses direct or relay from the Relay property.
 * For a relay, it takes the port from RelayPort or falls back to the given default.
 */
package obnonex.connectivity.http.configuration;

import obnonex.configuration.ConfigurationException;
import obnonex.properties.ObnonexProperties;
import obnonex.safezone.Logger;

public final class HttpTransportConfiguration
{
    private final HttpEndpointConfiguration serviceEndpoint;
    private final HttpEndpointConfiguration agentTargetEndpoint;
    /**
     * Null marks a direct transport, and both useRelay and getRelayPort depend on it.
     */
    private final Integer relayPort;

    private HttpTransportConfiguration(final HttpEndpointConfiguration endpoint, final HttpEndpointConfiguration agentTargetEndpoint, final Integer relayPort)
    {
        this.serviceEndpoint = endpoint;
        this.agentTargetEndpoint = agentTargetEndpoint;
        this.relayPort = relayPort;
    }

    public HttpEndpointConfiguration getServiceEndpoint()
    {
        return serviceEndpoint;
    }

    public HttpEndpointConfiguration getAgentTargetEndpoint()
    {
        return agentTargetEndpoint;
    }

    public boolean useRelay()
    {
        return relayPort != null;
    }

    public int getRelayPort()
    {
        // Callers must check useRelay first, because a direct transport has no port to return.
        if (relayPort == null) throw new IllegalStateException("Can't get relay port as relay is not configured");
        return relayPort;
    }

    public static HttpTransportConfiguration createDirectTransport(final HttpEndpointConfiguration endpoint)
    {
        // Both endpoints are the same instance, so the agent target is the service endpoint
        // itself.
        return new HttpTransportConfiguration(endpoint, endpoint, null);
    }

    public static HttpTransportConfiguration createTransportViaRelay(final Logger logger, final String label,
                                                                     final HttpEndpointConfiguration endpoint,
                                                                     final int port) throws ConfigurationException
    {
        validateRelayPort(label, port);
        // The relay target is always plain HTTP on localhost. validateRelayPort enforces only the
        // lower bound and create enforces the 65535 upper bound, so a default of 70000 fails there
        // with the endpoint's invalid-port message.
        final HttpEndpointConfiguration relayEndpoint = HttpEndpointConfiguration.create(logger, label, "localhost", port, false);
        return new HttpTransportConfiguration(endpoint, relayEndpoint, port);
    }

    public static HttpTransportConfiguration createTransportFromProperties(final Logger logger, final String label,
                                                                           final ObnonexProperties props,
                                                                           final String propertyPrefix,
                                                                           final int defaultRelayPort)
            throws ConfigurationException
    {
        final HttpEndpointConfiguration endpoint =
                    HttpEndpointConfiguration.fromProperties(logger, label, props, propertyPrefix);
        final boolean useRelay = props.getObnonexBooleanOrFalse(propertyPrefix + "Relay");
        if (!useRelay)
        {
            return createDirectTransport(endpoint);
        }
        else
        {
            final String relayPortStr = props.getObnonexProperty(propertyPrefix + "RelayPort");
            // Only a missing property (null) falls back to the default. An empty string goes to
            // parseRelayPort and fails, because Integer.parseInt rejects it.
            final int relayPort = relayPortStr == null ? defaultRelayPort : parseRelayPort(label, relayPortStr);
            return createTransportViaRelay(logger, label, endpoint, relayPort);
        }
    }

    private static void validateRelayPort(final String label, final int port) throws ConfigurationException
    {
        // Ports below 1024 are refused, so 1024 itself is accepted.
        if (port < 1024)
        {
            throw new ConfigurationException(label + " is not configured correctly. Relay port number should be above 1024.");
        }
    }

    private static int parseRelayPort(String label, String strPort) throws ConfigurationException
    {
        final int port;
        try
        {
            port = Integer.parseInt(strPort);
        }
        catch (final NumberFormatException e)
        {
            throw new ConfigurationException(label + " is not configured correctly. Specified listen port: '"
                    + strPort + "' is invalid.");
        }
        // This range check makes an out-of-range RelayPort such as "70000" fail with the
        // listen-port message before create ever sees it.
        if ((port < 1) || (port > 0xFFFF))
        {
            throw new ConfigurationException(label + " is not configured correctly. Specified listen port: '"
                    + strPort + "' is invalid.");
        }
        return port;
    }
}
