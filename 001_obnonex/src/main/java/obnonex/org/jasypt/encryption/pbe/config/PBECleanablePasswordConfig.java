package obnonex.org.jasypt.encryption.pbe.config;

/**
 * <p>
 * Interface for configuring the input parameters of a PBE Encryptor where password is not
 * expected to last during the entire execution flow.
 * </p>
 * <p>
 * Notice the password may be expressed as an array of chars.
 * </p>
 */
public interface PBECleanablePasswordConfig {

    /**
     * <p>
     * This method will return the password in an array.
     * </p>
     */
    char[] getPasswordCharArray();
    
    /**
     * <p>
     * Cleans the password held by this configuration.
     * </p>
     */
    void cleanPassword();
    
}
