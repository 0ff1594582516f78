package obnonex.safezone;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import obnonex.connectivity.SSLUtils;
import obnonex.properties.Encryption;
import obnonex.properties.ObnonexPropertiesImpl;

class LoaderTest {

    @Test
    void validationTurnedOffTrustsAnyCertificateOnTheControllerConnectionsOnly() {
        final SSLSocketFactory jvmFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        final HostnameVerifier jvmVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        final Map<String, String> properties = new HashMap<>(); // ControllerPresent unset: a console is used
        properties.put("com.obnonex.ControllerSSLCertificateValidation", "false");

        Loader.disableSSLValidationIfNeeded(Logger.NOOP, new ObnonexPropertiesImpl(properties, new Encryption(Logger.NOOP)));

        assertNotNull(SSLUtils.getControllerSocketFactory());
        assertSame(jvmFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(jvmVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
