package obnonex.utils;

import java.net.InetAddress;

import obnonex.safezone.Logger;

public final class NetworkUtils {

    private static final String UNKNOWN_HOST = "localhost";

    private NetworkUtils() {
    }

    /**
     * The fully qualified name of this host, or "localhost" when it cannot be resolved.
     */
    public static String getFqdn(final Logger logger) {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (final Exception e) {
            logger.warning("Failed to resolve the host name: " + e.getMessage());
            return UNKNOWN_HOST;
        }
    }
}
