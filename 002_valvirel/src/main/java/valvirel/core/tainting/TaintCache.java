/*
 * Keeps a fixed-size, process-wide ring of recent taint entries, each pairing a tainted object
 * with its TaintData array and optionally a hash code. The size comes from the MaxTaintDataFlows
 * flag, clamped between 10,000 and 1,000,000; when the flag is zero or less the ring is never
 * allocated. Callers store the index returned by add and later pass it with the same object to
 * get, which returns the entry only while the slot still holds that object. When the ring wraps,
 * newer entries overwrite older ones.
 */
package valvirel.core.tainting;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.Flag;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

public class TaintCache {

	private static final int MAX_CACHE_SIZE = 1000000;
	private static final int MIN_CACHE_SIZE = 10000;
	
	private static int CACHE_LENGTH;
	private static TaintCache[] CACHE;
	private static AtomicInteger atomicIndex;
	
	static {
		final int maxFlows = Flag.getIntOrZero("com.obnonex.MaxTaintDataFlows");
		if (maxFlows > 0) {
			// A flag of 500 gives 10,000 slots, and a flag of 5,000,000 gives 1,000,000.
			CACHE_LENGTH = Math.max(Math.min(maxFlows, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
			CACHE = new TaintCache[CACHE_LENGTH];
			atomicIndex = new AtomicInteger();
		} else {
			CACHE_LENGTH = 0;
			CACHE = null;
			atomicIndex = null;
		}
		
		VMLog.debug(LogCategory.TAINTING, "CACHE_LENGTH=" + CACHE_LENGTH);
	}
	
	
	static int add(Object tainted, TaintData[] data) {
		// Null data is not stored and gives index 0.
		if (data == null) return 0;
		
		final TaintCache thisEntry = new TaintCache(tainted, data);
		final TaintCache[] cache = CACHE;
		final int nextIndex = allocIndexAtomic();
		
		cache[nextIndex] = thisEntry;
		return nextIndex;
	}
	
	static int addWithHashCode(
		Object tainted,
		TaintData[] data,
		int hashCode
	) {
		if (data == null) return 0;
		
		final TaintCache thisEntry = new TaintCacheWithHashCode(tainted, data, hashCode);
		final TaintCache[] cache = CACHE;
		final int nextIndex = allocIndexAtomic();
		
		cache[nextIndex] = thisEntry;
		return nextIndex;
	}
	
	/**
	 * Returns the next free slot; once the end of the cache is reached
	 * the index wraps back to 0.
	 */
	private static int allocIndexAtomic() {
		// Only the thread whose compare-and-set resets the counter takes slot 0. Threads that lose
		// retry with a fresh increment, or are also handed 0 when a spurious CAS failure leaves
		// the counter already reset.
		int thisIndex;
		do {
			thisIndex = atomicIndex.incrementAndGet();
			if (thisIndex  < CACHE_LENGTH)
				return thisIndex;
		} while (!atomicIndex.weakCompareAndSet(thisIndex, 0));
		
		return 0;
	}
	
	static TaintCache get(Object tainted, int taintIndex) {
		TaintCache[] cache;
		if (taintIndex >= 0 && taintIndex < (cache = CACHE).length) {
			final TaintCache cached = cache[taintIndex];
			// Objects are compared by identity, so a slot overwritten by another object yields
			// null rather than the wrong taint.
			if (cached == null || cached.tainted == tainted)
				return cached;
		}
		return null;
	}
	
	
	Object tainted;
	TaintData[] metadata;
	
	private TaintCache(Object tainted, TaintData[] metadata) {
		this.tainted = tainted;
		this.metadata = metadata;
	}
	
	/**
	 * Plain entries store no hash and report 0.
	 */
	int getHashCode() {
		return 0;
	}
	
	/**
	 * Drops both references so the object and its taint array are no longer held by this entry.
	 */
	final void clear() {
		tainted = null;
		metadata = null;
	}
	
	private static final class TaintCacheWithHashCode extends TaintCache {
		
		final int hashCode;
		
		private TaintCacheWithHashCode(Object tainted, TaintData[] metadata, int hashCode) {
			super(tainted, metadata);
			this.hashCode = hashCode;
		}
		
		@Override
		final int getHashCode() {
			return hashCode;
		}
	}
}
