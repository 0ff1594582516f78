package obnonex.org.jasypt.exceptions;

/**
 * <p>
 * Exception indicating that an encryption component could not be initialized.
 * </p>
 */
public final class EncryptionInitializationException extends RuntimeException {
    
    private static final long serialVersionUID = 8929638240023639778L;
    
    /**
     * Wraps a lower-level cause unchecked, as RandomSaltGenerator does when SecureRandom lacks the
     * requested algorithm.
     */
    public EncryptionInitializationException(final Throwable t) {
        super(t);
    }
    
    public EncryptionInitializationException(final String msg) {
        super(msg);
    }

}
