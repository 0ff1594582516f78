/*
 * Turns a route string into a URL by appending it to the connection target's current destination.
 * The destination is read again on every call, so a switch applies to the next URL built. The
 * three factories differ only in the stream handler bound to the URL: the JVM default, a sun.net
 * http or https handler, or an https handler that applies a given SSLSocketFactory and the proxy
 * choice to each connection it opens.
 */
package obnonex.connectivity.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import obnonex.connectivity.SSLUtils;

public abstract class UrlFactory {

    /**
     * The private constructor limits subclasses to the anonymous classes created by the static
     * methods below.
     */
    private UrlFactory() {}

    public abstract URL getUrl(String route) throws MalformedURLException;

    public static UrlFactory plainUrlFactory(final ApiConnectionTarget connectionTarget) {
        return new UrlFactory() {
            @Override public URL getUrl(String route) throws MalformedURLException {
                // The two parts are joined as plain strings, so a destination without a trailing
                // slash needs a route that starts with one.
                return new URL(connectionTarget.getCurrentDestination() + route);
            }
        };
    }

    public static UrlFactory sunNetUrlFactory(final boolean isSecure, final ApiConnectionTarget connectionTarget) {
        return new UrlFactory() {
            @Override public URL getUrl(String route) throws MalformedURLException {
                // Passing an explicit handler with a null context makes the URL use it instead of
                // the handler the JVM would pick for the protocol.
                return new URL(null, connectionTarget.getCurrentDestination() + route,
                        (isSecure ? new sun.net.www.protocol.https.Handler() :
                                new sun.net.www.protocol.http.Handler()));
            }
        };
    }

    static UrlFactory customSSLStoreFactory(final ApiConnectionTarget connectionTarget,
                                            final SSLSocketFactory sslSocketFactory,
                                            final boolean useJavaHttpProxy) {
        // Checked here so that a null factory fails when the UrlFactory is created rather than on
        // the first connection.
        if (sslSocketFactory == null) {
            throw new NullPointerException("sslSocketFactory should never be null");
        }
        return new UrlFactory() {
            @Override public URL getUrl(String route) throws MalformedURLException {
                // A new handler is made for each URL, and it carries the same socket factory and
                // proxy choice each time.
                return new URL(null, connectionTarget.getCurrentDestination() + route,
                        new CustomUrlConnectionHandler(sslSocketFactory, useJavaHttpProxy));
            }
        };
    }

    private static final class CustomUrlConnectionHandler extends sun.net.www.protocol.https.Handler {
        private final SSLSocketFactory sslSocketFactory;
        private final boolean useJavaHttpProxy;

        CustomUrlConnectionHandler(SSLSocketFactory sslSocketFactory, boolean useJavaHttpProxy) {
            this.sslSocketFactory = sslSocketFactory;
            this.useJavaHttpProxy = useJavaHttpProxy;
        }

        @Override protected URLConnection openConnection(URL u) throws IOException {
            URLConnection urlConnection = useJavaHttpProxy ? super.openConnection(u) : super.openConnection(u, Proxy.NO_PROXY);
            return customize(urlConnection);
        }

        @Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            // When useJavaHttpProxy is false, both openConnection overloads force Proxy.NO_PROXY
            // and ignore any proxy the caller passes.
            URLConnection urlConnection = useJavaHttpProxy ? super.openConnection(u, proxy) : super.openConnection(u, Proxy.NO_PROXY);
            return customize(urlConnection);
        }

        private URLConnection customize(URLConnection conn) {
            // Only HTTPS connections are changed; any other connection is returned untouched.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                if (sslSocketFactory == SSLUtils.getControllerSocketFactory()) { // certificate validation turned off
                    ((HttpsURLConnection) conn).setHostnameVerifier((hostname, session) -> true);
                }
            }
            return conn;
        }
    }
}
