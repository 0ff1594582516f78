package valvirel.core.cache;

/**
 * LRU (Least Recently Used) cache of key/value Pair entries with access to
 * the cached Pair entries.
 *
 * The cache does not block; its methods are lookup(), lookupPair(), insert()
 * and insertPair().
 *
 */
public final class LRUCache extends PairCache {

	/*
	 *
	 * The Pair array is populated like a ring buffer so that when the array
	 * becomes full the oldest (Least Recently Used) Pair is overwritten. There
	 * is no locking in this class.
	 *
	 */

	// The current write position for new cache entries.
	private char lastInsertIndex;

	/**
	 * Constructs a new LRUCache where size is a power-of-2 value between 1 and
	 * 65535 that determines the maximum number of entries the cache supports.
	 * This is a normal-comparison cache where a comparison that fails the
	 * reference test will result in a miss.
	 *
	 * @param sizeOfCache
	 *            The size of the LRUCache. This MUST be a power of 2 between 1
	 *            and 65535 inclusive.
	 */
	public LRUCache(final int sizeOfCache) {
		super(checkSize(sizeOfCache));
	}

	/**
	 * Rejects only sizes outside 0 to 65535. The PairCache constructor enforces the lower bound of
	 * 1 and the power-of-2 rule.
	 */
	private static int checkSize(final int sizeOfCache) {
		if (sizeOfCache < 0 || sizeOfCache > 65535) {
			throw new IllegalArgumentException(
			        "sizeOfCache must be between 0-65535");
		}
		return sizeOfCache;
	}

	@Override
	Pair[] initPairs(final int sizeOfCache) {
		return new Pair[sizeOfCache];
	}

	@Override
	public final Pair insert(final Object keyRef, final Object valueRef) {
		// This performs the demand filling of the cache.
		final int newIndex = lastInsertIndex;
		// The char cast wraps the position modulo 65536, so it returns to 0 after sizeOfCache
		// inserts. For example, size 8 gives indexInc 8192 and indexShift 13, so positions 0,
		// 8192, ..., 57344 map to slots 0 to 7.
		lastInsertIndex = (char) (newIndex + indexInc);
		final int index = newIndex >> indexShift;
		return pairs[index] = new Pair(keyRef, valueRef, index);
	}

	@Override
	public final Pair insertPair(final Pair pair) {
		final int newIndex = lastInsertIndex;
		lastInsertIndex = (char) (newIndex + indexInc);
		pairs[newIndex >> indexShift] = pair;
		return pair;
	}

	/**
	 * This returns an existing Pair in the LRUCache whose key is the given
	 * reference.
	 *
	 * @param keyRef
	 *            The key reference to search for.
	 * @return The Pair associated with the given key Object or null if it is
	 *         not found.
	 */
	public Pair lookupPair(final Object keyRef) {
		// Keys are compared by reference only. The slot at the write position, which holds the
		// oldest entry, is checked first, then the newest entry and older ones in turn.
		final char startIndex = lastInsertIndex;
		char index = startIndex;

		// Walk backwards over every slot, starting at the write position.
		final Pair[] pairs = this.pairs;
		do {
			final Pair pair = pairs[index >> indexShift];
			if (pair != null && pair.keyRef == keyRef) {
				return pair;
			}
			// Compound assignment on a char wraps below 0, so the walk visits each slot exactly
			// once and stops when it is back at the start.
			index -= indexInc;
		} while (index != startIndex);
		return null;
	}

}
