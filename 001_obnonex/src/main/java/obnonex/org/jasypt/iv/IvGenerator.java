package obnonex.org.jasypt.iv;

/**
 * <p>
 * Basic interface for IV (Initialization Vector) generators.
 * </p>
 */
public interface IvGenerator {

    /**
     * <p>
     * Generate an IV value which size is expressed as 
     * <tt>ivSizeBytes</tt>.
     * </p>
     */
    public byte[] generateIv(final int ivSizeBytes);
    
    /**
     * <p>
     * Indicates whether or not this IV
     * generator will include the plain IV as a part of
     * the results for the encryptor in which it has
     * been configured. 
     * </p>
     */
    public boolean includePlainIvInEncryptionResults();
    
}
