package obnonex.localfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import obnonex.controller.NodeCredentials;
import obnonex.org.jasypt.properties.PropertyValueEncryptionUtils;
import obnonex.properties.Encryption;
import obnonex.properties.ObnonexProperties;
import obnonex.safezone.Logger;

/**
 * Reads and writes the node credentials kept in the instance properties file; the password is stored as ENC(...).
 */
public final class LocalPropertyFilesEditor {
    static final String NODE_ID_KEY = ObnonexProperties.COM_OBNONEX_DOT + "NodeId";
    static final String NODE_PASSWORD_KEY = ObnonexProperties.COM_OBNONEX_DOT + "NodePassword";

    private LocalPropertyFilesEditor() {
    }

    public static NodeCredentials loadNodeCredentials(Logger logger, Encryption encryption, File file) {
        Properties properties = new Properties();
        try {
            load(properties, file);
        } catch (IOException e) {
            logger.debug("Unable to read " + file.getPath() + ": " + e.getMessage());
        }
        String password = properties.getProperty(NODE_PASSWORD_KEY);
        return new NodeCredentials(properties.getProperty(NODE_ID_KEY),
                                   password == null ? null : encryption.decryptIfEncrypted(password));
    }

    public static void saveNodeCredentials(Logger logger, Encryption encryption, File file,
                                           NodeCredentials nodeCredentials) throws IOException {
        Properties properties = new Properties();
        load(properties, file);
        properties.setProperty(NODE_ID_KEY, nodeCredentials.getId());
        properties.setProperty(NODE_PASSWORD_KEY,
                               PropertyValueEncryptionUtils.wrap(encryption.encrypt(nodeCredentials.getPassword())));
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, "Obnonex Agent instance identity");
        } finally {
            out.close();
        }
        logger.debug("Instance credentials saved in " + file.getPath());
    }

    private static void load(Properties properties, File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }
}
