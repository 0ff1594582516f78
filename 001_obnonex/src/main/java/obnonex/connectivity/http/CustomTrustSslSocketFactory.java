/*
 * Builds an SSLSocketFactory whose server-certificate check consults a trust store file first and
 * the JVM's default trust material second. create checks the file path and password, loads the
 * store into a trust manager, and wraps it together with the default trust manager. It then
 * installs the wrapper in a fresh SSLContext. Setup failures surface as KeyStoreException carrying
 * only the underlying message.
 */
package obnonex.connectivity.http;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import obnonex.safezone.Logger;

public class CustomTrustSslSocketFactory {

    /**
     * Throws KeyStoreException if the file is missing, is not a readable regular file, or the
     * store cannot be loaded, and also if the password is null or empty.
     */
    public static SSLSocketFactory create(final Logger logger, final String trustStore, final String trustStorePassword) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        return createSslSocketFactory(getTrustManager(logger, trustStore, trustStorePassword));
    }

    private static X509TrustManager getTrustManager(final Logger logger, final String trustStore, final String trustStorePassword) throws KeyStoreException {
        File obnonexTrustStoreFile = new File(trustStore);
        // All three checks must pass; a directory path passes exists() but fails isFile().
        if (!obnonexTrustStoreFile.exists() || !obnonexTrustStoreFile.isFile() || !obnonexTrustStoreFile.canRead()) {
            throw new KeyStoreException("invalid trustStore file: " + trustStore);
        }
        if (trustStorePassword == null || trustStorePassword.length() == 0) {
            throw new KeyStoreException("invalid trustStorePassword: " + trustStorePassword);
        }
        return prepareObnonexTrustManagerFromCustomTrustStore(logger, trustStore, trustStorePassword);
    }

    private static X509TrustManager prepareObnonexTrustManagerFromCustomTrustStore(final Logger logger, final String obnonexTrustStore,
                                                                                   final String obnonexTrustPassword) throws KeyStoreException {

        try {
            // Setup default x509 trust manager
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default trust
            // material, which gives the fallback trust manager.
            tmf.init((KeyStore) null);
            final X509TrustManager defaultTm = extractX509TrustManager(tmf);

            // Setup obnonex x509 trust manager
            FileInputStream obnonexKeys = new FileInputStream(obnonexTrustStore);
            KeyStore obnonexKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The stream is closed whether or not load succeeds, for example when the password is
            // wrong.
            try {
                obnonexKeyStore.load(obnonexKeys, obnonexTrustPassword.toCharArray());
            } finally {
                obnonexKeys.close();
            }

            // A second factory instance is obtained because the first one was already initialised
            // with the default trust material.
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(obnonexKeyStore);
            final X509TrustManager obnonexTm = extractX509TrustManager(tmf);

            // Accepted issuers and client checks come only from the default manager; only server
            // checks consult the custom store.
            return new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTm.getAcceptedIssuers();
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // A chain is accepted if the custom store trusts it; otherwise the default
                    // manager is tried, and its CertificateException propagates if it also rejects
                    // the chain.
                    try {
                        logger.debug("Custom X509TrustManager is checking server trust based on obnonex trust store.");
                        obnonexTm.checkServerTrusted(chain, authType);
                    } catch (CertificateException ce) {
                        defaultTm.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTm.checkClientTrusted(chain, authType);
                }
            };

        } catch (Exception ex) {
            // Any failure above, including an IOException from reading the file or a bad password,
            // is reported here as a KeyStoreException.
            throw new KeyStoreException("Error while configuring Obnonex trustStore: " + ex.getMessage());
        }

    }

    private static SSLSocketFactory createSslSocketFactory(X509TrustManager trustManager) throws NoSuchAlgorithmException,
            KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null key managers mean no client certificate is offered; the single given trust manager
        // decides server trust.
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    private static X509TrustManager extractX509TrustManager(TrustManagerFactory tmf) throws KeyStoreException {
        // Returns the first X509TrustManager the factory produced; a factory that produced none
        // leads to a KeyStoreException.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }

        throw new KeyStoreException("X509TrustManager not found in TrustManagerFactory");
    }


}
