/*
 * Builds immutable, validated descriptions of one HTTP or HTTPS endpoint, made of a label, host,
 * port and secure flag. Instances come only from create, which checks the host and the port range,
 * logs the result and then constructs the object. fromProperties reads the Port, Host and Secure
 * properties under a prefix, turns the port text into an int with parsePort, and passes everything
 * to create. Every failure is a ConfigurationException whose message starts with the label.
 */
package obnonex.connectivity.http.configuration;

import obnonex.configuration.ConfigurationException;
import obnonex.properties.ObnonexProperties;
import obnonex.safezone.Logger;
import obnonex.utils.StringUtils;

public final class HttpEndpointConfiguration
{
    private final String label;
    private final String host;
    private final int port;
    private final boolean isSecure;

    private HttpEndpointConfiguration(final String label, final String host, final int port, final boolean isSecure)
    {
        this.label = label;
        this.host = host;
        this.port = port;
        this.isSecure = isSecure;
    }

    public String getLabel()
    {
        return label;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public boolean isSecure()
    {
        return isSecure;
    }

    public static HttpEndpointConfiguration create(final Logger logger, final String label, final String host,
                                                   final int port, final boolean isSecure) throws ConfigurationException
    {
        // Validation runs before logging, so a rejected host or port throws without writing the
        // config line. For example, label "Agent", host "host1", port 443 and secure true log
        // "Https Agent endpoint configuration: host1:443".
        validateHost(label, host);
        validatePortRange(label, port);
        logger.config("Http" + (isSecure ? "s " : " ") + label + " endpoint configuration: " + host + ":" + port);
        return new HttpEndpointConfiguration(label, host, port, isSecure);
    }

    public static HttpEndpointConfiguration fromProperties(final Logger logger,
                                                           final String label,
                                                           final ObnonexProperties props,
                                                           final String propertyPrefix)
            throws ConfigurationException
    {
        // The port is parsed before the host is read or checked, so when both are missing the
        // error names the port.
        final String strPort = props.getObnonexProperty(propertyPrefix + "Port");
        final int port = parsePort(label, strPort);
        return create(logger, label, props.getObnonexProperty(propertyPrefix + "Host"),
                      port, props.getObnonexBooleanOrTrue(propertyPrefix + "Secure"));
    }

    /**
     * Only the text form is checked here. An out-of-range number such as "70000" parses fine and
     * is rejected later by validatePortRange inside create. Integer.parseInt does not trim, so "80
     * " also ends in the invalid-port error.
     */
    static int parsePort(String label, final String strPort) throws ConfigurationException
    {
        if (StringUtils.isBlank(strPort))
        {
            throw new ConfigurationException(label + " is not configured correctly. Port is not specified.");
        }
        try
        {
            return  Integer.parseInt(strPort);
        }
        catch (final NumberFormatException e)
        {
            throw new ConfigurationException(label + " is not configured correctly. Invalid port is specified.");
        }
    }

    public static void validateHost(final String label, final String host) throws ConfigurationException
    {
        if (StringUtils.isBlank(host))
        {
            throw new ConfigurationException(label + " is not configured correctly. Host is not specified.");
        }
        final String hostLowerCase = host.toLowerCase();
        if (hostLowerCase.startsWith("http:") || hostLowerCase.startsWith("https:") || hostLowerCase.contains("://"))
        {
            throw new ConfigurationException(label + " host parameter should not specify the protocol.");
        }
    }

    public static void validatePortRange(final String label, final int port) throws ConfigurationException
    {
        // Accepted ports run from 1 to 65535 (0xFFFF), so 0 and negative values are rejected too.
        if  (port < 1 || port > 0xFFFF)
        {
            throw new ConfigurationException(label + " is not configured correctly. Invalid port is specified.");
        }
    }
}
