package obnonex.connectivity.aws;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import obnonex.configuration.JreConfiguration;
import obnonex.safezone.Logger;

public final class Tls12Utils {
    public static final String TLS_V1_2 = "TLSv1.2";
    /**
     * Null until the first check, then holds the cached result.
     */
    private static Boolean isTls12Supported;

    public static boolean isTls12Supported() {
        if (isTls12Supported == null) {
            try {
                // Only tests that the algorithm exists; the context is discarded.
                SSLContext.getInstance(TLS_V1_2);
                isTls12Supported = Boolean.TRUE;
            } catch (NoSuchAlgorithmException ignore) {
                isTls12Supported = Boolean.FALSE;
            }
        }
        return isTls12Supported;
    }


    public static void forceTls12IfSupported(final Logger logger, final HttpsURLConnection secureConn) {
        // forcing Tls12 is only done on Java 7 and older
        if (!JreConfiguration.isJava7Minus()) {
            return;
        }

        if (!isTls12Supported()) {
            return;
        }

        if (forceTls12IfSupported(secureConn)) {
            logger.debug("Forcing TLSv1.2 was successful");
        } else {
            logger.debug("Forcing TLSv1.2 has failed");
        }
    }

    /**
     * Makes the given https connection use TLSv1.2.
     *
     * @param secureConn The https connection you want to enforce TLSv1.2 on
     * @return true when the operation was successful, false when it was not.
     */
    private static boolean forceTls12IfSupported(final HttpsURLConnection secureConn) {
        try {
            final SSLContext sslContext = SSLContext.getInstance(TLS_V1_2);
            // Null key and trust managers make the context use the installed defaults.
            sslContext.init(null, null, new SecureRandom());

            // Applies to this connection only; the default socket factory for other connections is
            // unchanged.
            secureConn.setSSLSocketFactory(sslContext.getSocketFactory());

            //we were successful
            return true;
        } catch (NoSuchAlgorithmException ignore) {
        } catch (KeyManagementException ignore) {
        }

        //we could not successfully force tls 1.2
        return false;
    }
}
