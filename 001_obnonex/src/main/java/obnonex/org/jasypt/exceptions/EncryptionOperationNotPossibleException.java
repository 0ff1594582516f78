package obnonex.org.jasypt.exceptions;

/**
 * <p>
 * Front-end exception indicating that an encryption
 * operation cannot be successfully performed.
 * </p>
 */
public final class EncryptionOperationNotPossibleException extends RuntimeException {

    private static final long serialVersionUID = 6304674109588715145L;
    
    /**
     * Encryption.logException recognises this type and logs a fixed message instead of the
     * exception's own message.
     */
    public EncryptionOperationNotPossibleException() {
        super();
    }

    public EncryptionOperationNotPossibleException(final String message) {
        super(message);
    }
    
}
