package obnonex.org.jasypt.encryption.pbe.config;

/**
 * <p>
 * Interface for configuring the input parameters of an Encryptor which outputs Strings.
 * Specifies the type of results the PBE Encryptor will return.
 * </p>
 */
public interface StringPBEConfig extends PBEConfig {

    /**
     * <p>
     * Returns an <tt>String</tt> specifying the types of string output 
     * the encryptor has been configured to output.
     * </p>
     */
    String getStringOutputType();
    
}
