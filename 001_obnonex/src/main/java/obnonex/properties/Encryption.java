/*
 * Encrypts and decrypts property values with password-based string encryption. Every call builds a
 * new encryptor from makeConfig, so values made by encrypt can be read back by decrypt or
 * decryptIfEncrypted. Decryption failures are logged at debug level and return the input instead
 * of throwing, while encryption failures propagate to the caller.
 */
package obnonex.properties;

import obnonex.Messages;
import obnonex.org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import obnonex.org.jasypt.encryption.pbe.config.SimplePBEConfig;
import obnonex.org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import obnonex.org.jasypt.properties.PropertyValueEncryptionUtils;
import obnonex.safezone.Logger;

public final class Encryption {

    /**
     * Eight asterisks wrapped in the same marker format as encrypted values, so masked output
     * still looks like an encrypted property.
     */
    private static final String MASKED_ENCRYPTED_TEXT = PropertyValueEncryptionUtils.wrap("********");

    private static final String ENCRYPTION_ALGORITHM = "PBEWITHMD5ANDDES";
    /**
     * The password is characters 15 through 25 of the literal, not the whole literal. Changing the
     * literal or the indices makes values encrypted earlier undecryptable.
     */
    private static final String ENCRYPTION_SEED =
        "IDgHW{Olqf[B\\{Ip%9y#k&yFm?wOgLndeH+B\\xcA5"
        .substring(15, 26);

    private final Logger logger;

    public Encryption(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Replaces any wrapped encrypted value with the fixed mask and leaves every other string
     * unchanged, including bare ciphertext.
     */
    public static String maskEncryptedText(final String value) {
        return
            PropertyValueEncryptionUtils.isEncryptedValue(value)
            ? MASKED_ENCRYPTED_TEXT
            : value;
    }

    /**
     * Decrypts the raw string, whether wrapped as an encrypted value or not.
     */
    public String decrypt(String encrypted) {
        try {
            // Input without the wrapper is still treated as ciphertext, whereas decryptIfEncrypted
            // returns such input untouched.
            if (PropertyValueEncryptionUtils.isEncryptedValue(encrypted)) {
                encrypted = PropertyValueEncryptionUtils.getInnerEncryptedValue(encrypted);
            }

            final StandardPBEStringEncryptor encryptor =
                new StandardPBEStringEncryptor();
            encryptor.setConfig(makeConfig());
            return encryptor.decrypt(encrypted);
        } catch (final Throwable problem) {
            logException(problem);
            return encrypted;
        }
    }

    /**
     * Decrypts the raw string, if it is encrypted.
     */

    public String decryptIfEncrypted(String maybeEncrypted) {
        if (!PropertyValueEncryptionUtils.isEncryptedValue(maybeEncrypted)) {
            return maybeEncrypted;
        }

        try {
            maybeEncrypted = PropertyValueEncryptionUtils.getInnerEncryptedValue(maybeEncrypted);

            final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setConfig(makeConfig());
            return encryptor.decrypt(maybeEncrypted);
        } catch (final Throwable problem) {
            logException(problem);
            return maybeEncrypted;
        }
    }

    public String encrypt(final String plain) {
        final StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setConfig(makeConfig());
        return encryptor.encrypt(plain);
    }

    /**
     * Builds a new config on each call, so no encryptor shares a config object. Only the algorithm
     * and the password are set here.
     */
    static SimplePBEConfig makeConfig() {
        final SimplePBEConfig config = new SimplePBEConfig();
        config.setAlgorithm(ENCRYPTION_ALGORITHM);
        config.setPassword(ENCRYPTION_SEED);
        return config;
    }

    private void logException(final Throwable problem) {
        // A not-possible exception logs a fixed message. Any other failure logs its own message,
        // or its class name when the message is null.
        if (problem instanceof EncryptionOperationNotPossibleException) {
            logger.debug(Messages.ENCRYPTION_OPERATION_IS_NOT_POSSIBLE);
            return;
        } else {
            logger.debug(Messages.encryptionOperationFailed(
                (problem.getMessage() != null)
                    ? problem.getMessage()
                    : problem.getClass().getName()));
        }
    }
}
