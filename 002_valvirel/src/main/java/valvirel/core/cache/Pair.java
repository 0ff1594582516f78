package valvirel.core.cache;

/**
 * This class holds a key/value reference pair.
 *
 * This is simply used in order to make cache Pair access public. The values
 * in the Pair fields are not modifiable.
 *
 */
public class Pair {
   /**
    * The value reference (immutable).
    */
	public final Object valueRef;
   /**
    * The key reference (immutable).
    */
   final Object keyRef;

	/**
	 * Constructs a new dummy Pair used for an uninitialised Pair value.
	 */
	public Pair() {
		// Both references are null, so a reference lookup for a null key matches this Pair.
		keyRef = null;
		valueRef = null;
	}

	/**
	 * Constructs a new Pair with a given key and value.
	 *
	 * @param keyRef
	 *            The key.
	 * @param valueRef
	 *            The value.
	 * @param unused int not used
	 */
	Pair(final Object keyRef, final Object valueRef, final int unused) {
		// keyRef is package-private, so code outside this package can read only the value.
		this.keyRef = keyRef;
		this.valueRef = valueRef;
	}

}
