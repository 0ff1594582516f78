package obnonex.org.jasypt.salt;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import obnonex.org.jasypt.exceptions.EncryptionInitializationException;

/**
 * <p>
 * {@link SaltGenerator} implementation which generates a
 * random salt for its use in password- based encryption operations.
 * </p>
 * <p>
 * A different salt value will be generated on each invocation of
 * <tt>{@link #generateSalt(int)}</tt>, with the size specified as the only parameter.
 * </p>
 */
public class RandomSaltGenerator implements SaltGenerator {

    private static final String DEFAULT_SECURE_RANDOM_ALGORITHM = "SHA1PRNG";
    
    private final SecureRandom random;

    /**
     * Always uses SHA1PRNG, because the constructor that takes an algorithm is private.
     */
    public RandomSaltGenerator(){
        this(DEFAULT_SECURE_RANDOM_ALGORITHM);
    }
    
    private RandomSaltGenerator(String secureRandomAlgorithm) {
        super();

        try {
            this.random = SecureRandom.getInstance(secureRandomAlgorithm);
        } catch (final NoSuchAlgorithmException e) {
            throw new EncryptionInitializationException(e);
        }
    }
    
    @Override
    public byte[] generateSalt(final int lengthBytes) {
        
        // A zero length gives an empty salt, and a negative length throws
        // NegativeArraySizeException before any random bytes are drawn.
        final byte[] salt = new byte[lengthBytes];
        
        synchronized (this.random) { // protect against concurrency issues
            this.random.nextBytes(salt);
        }
        
        return salt;
    }

    @Override
    public boolean includePlainSaltInEncryptionResults() {
        // Always true, so encryptors using this generator keep the plain salt in their results.
        return true;
    }
    
}
