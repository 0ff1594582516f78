package valvirel.core.cache;

/**
 * Baseclass for internal Pair caches used for caching Java objects by key.
 * A Pair is a "key=value"; this class is used when a key Object
 * (such as a Class instance or a SQL String) obtains a cached value such as a
 * pre-compiled pattern, a method or some other parsed resource.
 *
 *
 */
abstract class PairCache {
	/**
	 * Only the two-argument constructor sets this, and its only caller passes false. Lookups
	 * therefore compare keys by reference alone.
	 */
	private final boolean useEqualsMethod;
	private final int pairsLength;
	private final int boundsMask; // = pairsLength - 1;
	final Pair[] pairs;

	// Shift and increment used to map a 16-bit insert position onto an index
	// of the pairs array.
	int indexShift;
	int indexInc;

   /**
   * Base constructor for PairCache.
   *
   * @param sizeOfCache
   *           The size of the LRUCache. This MUST be a power of 2 between 1
   *           and 65535 inclusive.
   * @throws IllegalArgumentException
   *            if sizeOfCache is not a power of 2 or is less than 1 or
   *            greater than 65535
   */
	PairCache(final int sizeOfCache) {
		this(sizeOfCache, false);
	}

   /**
    * Base constructor for PairCache providing access to the equals flag.
    * When set, lookups perform the equals test in addition to the standard
    * reference test.
    *
    * @param sizeOfCache
    *           The size of the LRUCache. This MUST be a power of 2 between 1
    *           and 65535 inclusive.
    * @param useEqualsMethod
    *           Whether lookups also compare keys with equals().
    * @throws IllegalArgumentException
    *            if sizeOfCache is not a power of 2 or is less than 1 or
    *            greater than 65535
    */
   private PairCache(final int sizeOfCache, final boolean useEqualsMethod) {
      // The expression is zero only for powers of 2: 8 & 7 = 0, but 6 & 5 = 4. The largest size
      // accepted is therefore 32768.
      if (sizeOfCache < 1 || sizeOfCache > 65535 ||
            (sizeOfCache & (sizeOfCache - 1)) != 0) {
         throw new IllegalArgumentException();
      }
      boundsMask = sizeOfCache - 1;
      this.useEqualsMethod = useEqualsMethod;
      pairsLength = sizeOfCache;

      // initPairs runs inside this constructor, before a subclass's own field initialisers, so an
      // override may use only its argument. A longer array is accepted, but lookups and clearing
      // use only the first sizeOfCache slots.
      pairs = initPairs(sizeOfCache);
      if (pairs == null || pairs.length < pairsLength) {
         throw new UnsupportedOperationException("Invalid Pair[] array");
      }

      // log2(size), between 0 and 15. This is subtracted from 16 to give
      // the shift that maps a 16-bit position onto an array index.
      int logSize = 0;
      int log = sizeOfCache;
      while (log > 1) {
         ++logSize;
         log = log >> 1;
      }

      // Size 8 gives logSize 3, indexShift 13 and indexInc 8192. Size 1 gives a shift of 16 and an
      // increment of 65536, which wraps to 0 in a char, so every insert goes to slot 0.
      indexShift = 16 - logSize;
      indexInc = 65536 / sizeOfCache;
   }

	/**
	 * This is used to initialise the cache internally. An overriding
	 * implementation should guarantee the creation of a non-null array with a
	 * minimum length of the given cache size as follows:
	 *
	 * <code>
	 * Pair[] pairs = new Pair[sizeOfCache];
	 * </code>
	 *
	 * @param sizeOfCache
	 *            The value passed into the subclass constructor.
	 * @return The initialised pairs array.
	 * @see LRUCache#insert
	 */
	abstract Pair[] initPairs(final int sizeOfCache);

   /**
    * This method must be overidden by sub-classes in order to provide support
    * for the demand filling of the cache.
    *
    * @param keyRef
    *           The key reference to be associated with the Pair.
    * @param valueRef
    *           The value reference to be associated with the Pair.
    * @return The new Pair.
    */
	public abstract Pair insert(final Object keyRef, final Object valueRef);

   /**
    * This method is used to insert a given Pair into the cache.
    *
    * @param pair
    *           The Pair to be associated.
    * @return The given pair.
    */
	public abstract Pair insertPair(final Pair pair);

   /**
    * This returns a cached value object from the LRUCache, or null if it is
    * not found.
    *
    * @param index
    *           The zero-aligned index where the specified cache value is
    *           expected to be found.
    * @param keyRef
    *           The key object.
    * @return The value object associated with the given key.
    */
	public Object lookup(int index, final Object keyRef) {
		Object value = null;
		// Masking maps any int into range, so the index is never out of bounds. With size 8, index
		// -1 becomes 7 and index 9 becomes 1.
		index = index & boundsMask;
		Pair pair;
		if ((pair = pairs[index]) != null) {
			final Object otherRef = pair.keyRef;
			if (keyRef == otherRef ||
					(useEqualsMethod && keyRef.equals(otherRef))) {
				value = pair.valueRef;
			}
		}
		return value;
	}

   /**
    * This returns a cache Pair object from the LRUCache, or null if it is
    * not found.
    *
    * @param index
    *           The zero-aligned index where the specified cache value is
    *           expected to be found.
    * @param keyRef
    *           The key object.
    * @return The Pair associated with the given key.
    */
	public Pair lookupPair(int index, final Object keyRef) {
		Pair pair = null;
		index = index & boundsMask;
		if ((pair = pairs[index]) != null) {
			final Object otherRef = pair.keyRef;
			// An occupied slot that holds a different key gives null, the same result as an empty
			// slot.
			if (keyRef != otherRef &&
					!(useEqualsMethod && keyRef.equals(otherRef))) {
				pair = null;
			}
		}
		return pair;
	}

   /**
    * This returns a cached value object from the LRUCache, or null if it is
    * not found.
    *
    * @param index
    *           The zero-aligned index where the specified cache value is
    *           expected to be found.
    * @return The value object stored at the given index.
    */
	public Object lookup(final int index) {
		// Unlike the keyed lookups, the index-only methods do not mask. An out-of-range index
		// returns null instead of wrapping.
		if (index >= 0 && index < pairsLength) {
         final Pair pair = pairs[index];
			if (pair != null) {
			   return pair.valueRef;
			}
		}
		return null;
	}

   /**
    * This returns a Pair object from the LRUCache, or null if it is not found.
    *
    * @param index
    *           The zero-aligned index where the specified cache value is
    *           expected to be found.
    * @return The Pair associated with the given index.
    */
	public Pair lookupPair(final int index) {
		if (index >= 0 && index < pairsLength) {
		   return pairs[index];
		}
		return null;
	}

   /**
    * This clears the entry associated with the given id.
    *
    * @param index the index to be cleared.
    */
	public void clear(final int index) {
		// Out-of-range indexes are ignored without an error.
		if (index >= 0 && index < pairsLength) {
         pairs[index] = null;
      }
	}

   /**
    * This clears all entries in the cache. The implementation simply sets
    * all Pair entries to null.
    */
	public void clearAll() {
	   for (int index = 0, len = pairsLength; index < len; ++index) {
         clear(index);
      }
	}

   /**
    * This returns the fixed cache size.
    *
    * @return The size.
    */
	public int getSize() {
		return pairsLength;
	}

   /**
    * {@inheritDoc}
    */
	@Override
	public String toString() {
      final StringBuilder builder = new StringBuilder();
      // Prints the full array length, and only class names with identity hashes, so toString() is
      // never called on a key or value. A Class key is shown by its own name.
      builder.append("LRUCache/").append(pairs.length);
      builder.append("{");
      for (int index = 0; index < pairs.length; ++index) {
      	if (index > 0) {
            builder.append(",");
         }
	      final Pair pair = pairs[index];
	      if (pair != null) {
	         Object key = pair.keyRef;
	         if (key == null) {
	            builder.append("null");
	         } else {
	            if(!(key instanceof Class)) {
	            	key = key.getClass();
	            }
	            builder.append(((Class) key).getName()).append("@");
	            builder.append(Integer.toHexString(System.identityHashCode(pair.keyRef)));
	         }
	         builder.append("=");
		      if(pair.valueRef == null) {
		      	builder.append("null");
		      }
		      else {
	            builder.append(pair.valueRef.getClass().getName()).append("@");
	            builder.append(Integer.toHexString(System.identityHashCode(pair.valueRef)));
	         }
	      }
	   }
      builder.append("}");
		return builder.toString();
	}

}
