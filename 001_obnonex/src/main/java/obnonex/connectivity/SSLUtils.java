package obnonex.connectivity;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust-all TLS for controller connections whose certificate validation is turned off.
 */
public final class SSLUtils {

    private static final TrustManager[] TRUST_ALL = new TrustManager[] {new X509TrustManager() {
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        }

        public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    private static volatile SSLSocketFactory controllerSocketFactory;

    private SSLUtils() {
    }

    public static SSLSocketFactory makeTrustAllSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, TRUST_ALL, new java.security.SecureRandom());
        return context.getSocketFactory();
    }

    // only the controller and its Elasticsearch connections trust any certificate and host name, not the JVM's defaults
    public static void disableSSLCertificateValidation() throws GeneralSecurityException {
        controllerSocketFactory = makeTrustAllSSLSocketFactory();
    }

    // the trust-all factory once validation is disabled for the controller, else null
    public static SSLSocketFactory getControllerSocketFactory() {
        return controllerSocketFactory;
    }
}
