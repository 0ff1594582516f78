package obnonex.org.jasypt.salt;

/**
 * <p>
 * Basic interface for salt generators.
 * </p>
 */
public interface SaltGenerator {

    /**
     * <p>
     * Generate a salt whose size will be expressed as <tt>saltSizeBytes</tt>.
     * </p>
     */
    public byte[] generateSalt(final int saltSizeBytes);
    
    /**
     * <p>
     * Indicates whether or not this salt
     * generator will include the plain salt as a part of
     * the results for the encryptor in which it has
     * been configured. 
     * </p>
     */
    public boolean includePlainSaltInEncryptionResults();
    
}
