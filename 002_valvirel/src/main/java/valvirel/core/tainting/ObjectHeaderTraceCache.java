/*
 * Maps objects to arrays of TaintData through a fixed-size hash table keyed by identity hash,
 * where each slot heads a doubly linked chain of TraceInfo entries and each add pushes a new entry
 * at the head. Every add also claims the next slot of a circular evict queue, and the entry that
 * held that slot is unlinked, so only a bounded number of recent adds stay reachable. With weak
 * tracing, entries hold their object through a WeakReference, and dead entries are swept inline on
 * each add and, if the static initializer started a collector thread, by periodic full scans. The
 * byte and char array variants also keep a copy of the contents, so elements written since the
 * last set lose their taint when read.
 */
package valvirel.core.tainting;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.config.Flag;
import valvirel.core.utils.UnsafeUtils;

import sun.misc.Unsafe;

/**
 * Cache for taint tracing.
 */
final class ObjectHeaderTraceCache {
	/**
	 * True exactly when the static initializer started a collector thread; evicted entries are
	 * then also cleared.
	 */
	private static final boolean USE_TRACE_COLLECTOR;

	private static final boolean RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR = Flag.getBoolean("com.obnonex.RunTraceCollectorAfterSystemCollector");
	private static final boolean RUN_TRACE_COMPACTION   = Flag.getBoolean("com.obnonex.RunTraceCompaction");
	private static final boolean LOG_TRACE_COLLECTOR    = Flag.getBoolean("com.obnonex.LogTraceCollector");
	/**
	 * The interval is the wait timeout in milliseconds; the yield value counts slots plus scanned
	 * entries between pauses, and a yield interval of 0 means Thread.yield instead of a sleep of
	 * that many milliseconds.
	 */
	private static final int     TRACE_COLLECTOR_INTERVAL       = Flag.getInteger("com.obnonex.TraceCollectorInterval");
	private static final int     TRACE_COLLECTOR_YIELD          = Flag.getInteger("com.obnonex.TraceCollectorYield");
	private static final int     TRACE_COLLECTOR_YIELD_INTERVAL = Flag.getInteger("com.obnonex.TraceCollectorYieldInterval");

	/**
	 * Background loop that waits, decides whether a full scan is worthwhile, then scans every
	 * table slot. runningFullGC tells adding threads to skip their inline sweeps during a scan,
	 * requestedToGC forces the next scan, and rollOverCount counts evict queue wraps during the
	 * current wait.
	 */
	final static class TraceCollector implements Runnable {
		volatile boolean requestedToGC;
		volatile boolean waitingToGC;
		volatile boolean runningFullGC;
		final AtomicInteger rollOverCount = new AtomicInteger();
		private long gcCount;
		/**
		 * Histogram indexed by chain length, reset per scan and grown on demand.
		 */
		private int[] listSizeCount = new int[8];
		private GarbageCollectorMXBean[] systemCollectors;

		/**
		 * The MX beans are copied only when the after-system-collector flag is set; otherwise
		 * systemCollectors stays null and is never read.
		 */
		TraceCollector() {
			if (RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR) {
				List<GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
				systemCollectors = new GarbageCollectorMXBean[list.size()];
				Iterator<GarbageCollectorMXBean> iterator = list.iterator();
				int nextIndex = 0;
				while (iterator.hasNext()) {
					systemCollectors[nextIndex++] = iterator.next();
				}
			}
		}

		/**
		 * Returns 0 when the flag is off; callers only compare two sums for equality.
		 */
		private int getSystemCollectionCount() {
			int count = 0;
			if (RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR) {
				for (GarbageCollectorMXBean next : systemCollectors) {
					count += next.getCollectionCount();
				}
			}
			return count;
		}

		/**
		 * Never returns; each pass is one wait, then a scan unless waitForGC says to skip it.
		 */
		public final void run() {
			while (true) {
				if (!waitForGC()) runFullGC();
			}
		}

		/**
		 * Returns true to skip the scan. An explicit request always scans. Without compaction, if
		 * the queue wrapped twice, or wrapped once and the index came back to at least its
		 * starting value, every queue slot was overwritten during the wait and the scan is
		 * skipped. With the system flag set, the scan also runs only if a JVM collection happened
		 * meanwhile.
		 */
		private final boolean waitForGC() {
			int lastEvictIndex = NEXT_EVICTION_INDEX.get();
			int lastSystemCollectionCount = getSystemCollectionCount();		
			rollOverCount.set(0);		
			boolean gcRequested = false;
			synchronized (this) {
				if (!requestedToGC) {
					waitingToGC = true;
					try {
						// Wakes on notify or after the interval; an interruption is swallowed and
						// treated like a timeout.
						wait(TRACE_COLLECTOR_INTERVAL);
					} catch (Throwable interrupted) {
					}
					waitingToGC = false;
				}
				gcRequested = requestedToGC;
				requestedToGC = false;
			}
			if (!gcRequested) {
				int rollOverChange = rollOverCount.get();
				if (rollOverChange > 0) {
					if (!RUN_TRACE_COMPACTION && (rollOverChange >= 2 || 
							NEXT_EVICTION_INDEX.get() >= lastEvictIndex)) return true;
				}
				if (RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR) {
					return getSystemCollectionCount() == lastSystemCollectionCount;
				}
			}
			return false;
		}

		/**
		 * Walks every slot, calls gc() on each entry to drop those whose object was collected, and
		 * optionally relinks chains so only live entries remain. Runs on the collector thread
		 * concurrently with adds, so links are changed with compare-and-swap or only where a lost
		 * race leaves a walkable chain.
		 */
		private void runFullGC() {
			int scanCount = 0;
			int scanCountAtLastYield = 0;
			int iAtLastYield = 0;
			int clearCount = 0;
			int yieldCount = 0;
			int listCount = 0;
			long yieldTime = 0;

			Arrays.fill(listSizeCount, 0, listSizeCount.length, 0);
			long gcStartTime = System.currentTimeMillis();

			runningFullGC = true;

			for (int i = 0; i < TRACE_CACHE.length; ++i) {
				TraceInfo list = TRACE_CACHE[i];
				int depthCount = 0;
				if (list != null) {
					++listCount;
					TraceInfo newHead = null;
					TraceInfo newTail = null;
					TraceInfo next = list;
					do {
						++depthCount;
						++scanCount;
						clearCount += next.gc();
						if (RUN_TRACE_COMPACTION) {
							// A live entry is appended to the rebuilt chain; a dead one is removed
							// from its evict queue slot, but only if that slot still holds it.
							if (next.taintedObject != null) {
								// live trace info
								if (newHead == null) {
									newHead = next;
								} else if (newTail.next != next) {
									newTail.next = next;
									next.prev = newTail;
								}
								newTail = next;
							} else {
								// clear stale entry from evict queue
								UNSAFE.compareAndSwapObject(EVICT_QUEUE, 
									TRACE_INFO_ARRAY_BASE_OFFSET + next.evictIndex * TRACE_INFO_ARRAY_INDEX_SCALE,
									next, null);
							}
						}
						next = next.next;
					} while (next != null);
					if (RUN_TRACE_COMPACTION) {
						// If an add pushed a new head meanwhile, the swap fails and the dead
						// leading entries stay linked until a later scan.
						if (newHead != list) {
							// attempt non-blocking reassignment of list head
							UNSAFE.compareAndSwapObject(TRACE_CACHE, 
								TRACE_INFO_ARRAY_BASE_OFFSET + i * TRACE_INFO_ARRAY_INDEX_SCALE,
								list, newHead);
						}
						// Cuts off the dead entries after the last live one.
						if (newTail != null && newTail.next != null) {
							newTail.next = null; // prevent scanning forwards past live end
						}
					}
				}
				// increment list depth histogram
				if (depthCount >= listSizeCount.length) {
					// For example, a chain of 9 entries with a length-8 histogram grows it to 18
					// slots.
					listSizeCount = Arrays.copyOf(listSizeCount, depthCount * 2);
				}
				listSizeCount[depthCount]++;

				// yield
				int scansSinceLastYield = (i - iAtLastYield) + (scanCount - scanCountAtLastYield);
				if (scansSinceLastYield >= TRACE_COLLECTOR_YIELD) {
					++yieldCount;
					iAtLastYield = i;
					scanCountAtLastYield = scanCount;
					long yieldStartTime = System.nanoTime();
					try {
						if (TRACE_COLLECTOR_YIELD_INTERVAL == 0) {
							Thread.yield();
						} else {
							Thread.sleep(TRACE_COLLECTOR_YIELD_INTERVAL);
						}
					} catch (InterruptedException ignore) {
					}
					yieldTime += System.nanoTime() - yieldStartTime;
				}
			}
			runningFullGC = false;
			++gcCount;
			long runTime = System.currentTimeMillis() - gcStartTime;

			// log completion stats
			if (LOG_TRACE_COLLECTOR) {
				logFullGC(listCount, scanCount, clearCount, yieldCount, yieldTime, runTime, listSizeCount);
			}
		}

		private void logFullGC(int listCount, int scanCount, int clearCount, int yieldCount, long yieldTime, long runTime, int[] listDepthCount) {
			// yieldTime is in nanoseconds; dividing by one million gives milliseconds with two
			// decimals.
			String yieldTime2Decimals = String.format("%.2f", ((float)yieldTime) / 1000000.0f);
			StringBuilder sb = new StringBuilder(512);
			sb.append("Examplesoft debug (LogTraceCollector): ");
			sb.append("full GC cycle ").append(gcCount).append(" for trace cache");
			sb.append(" completed in ").append(runTime).append("ms over ").append(listCount).append(" lists; ");
			sb.append(scanCount).append(" traces scanned, ");
			sb.append(clearCount).append(" traces ");
			sb.append(RUN_TRACE_COMPACTION ? "compacted, " : "cleared, ");
			sb.append(yieldCount).append(" voluntary yields totaling ");
			sb.append(yieldTime2Decimals).append("ms.  Lists histogram:");

			sb.append("\n    null lists: ").append(listDepthCount[0]);
			// Percentages are of all table slots, so 98304 empty lists in 131072 slots prints 75%.
			float f = (((float) listDepthCount[0]) / TRACE_CACHE_CAPACITY) * 100.0f;
			sb.append(" (").append(String.format("%.0f", f)).append("%)");
			for (int i = 1; i < listDepthCount.length; ++i) {
				int depthCount = listDepthCount[i];
				if (depthCount != 0) {
					sb.append("\n    list size ").append(i).append(": ");
					sb.append(depthCount);
					f = (((float) depthCount) / TRACE_CACHE_CAPACITY) * 100.0f;
					sb.append(" (").append(String.format("%.0f", f)).append("%)");
				}
			}
			System.out.println(sb.toString());
		}

	}

	/**
	 * Sweeps dead entries from info toward the tail (next) or the head (prev). Skipped while a
	 * full scan runs, to avoid racing its relinking.
	 */
	private static void runMicroGC(TraceInfo info, boolean nextDirection) {
		TraceCollector traceCollector = TRACE_COLLECTOR;
		if (traceCollector == null || !traceCollector.runningFullGC) {
			do {
				info.gc();
				if (nextDirection) {
					info = info.next;
				} else {
					info = info.prev;
				}
			} while (info != null);
		}
	}

	/**
	 * Only reached with weak tracing, and a no-op without a collector.
	 */
	private static void notifyTraceCollectorOfRollOver() {
		TraceCollector traceCollector = TRACE_COLLECTOR;
		if (traceCollector != null) traceCollector.rollOverCount.getAndIncrement();
	}

	/**
	 * One cached association. taintedObject is the object itself or, with weak tracing, a
	 * WeakReference to it; prev and next link the chain of one table slot, and evictIndex is its
	 * slot in the evict queue.
	 */
	final static class TraceInfo {
		Object taintedObject;
		volatile TraceInfo prev;
		volatile TraceInfo next;
		TaintData[] taintData;
		final int cacheIndex;
		int evictIndex;
		/**
		 * For array entries, a copy of the array contents at the last set; null otherwise.
		 */
		Object snapshot;

		TraceInfo(Object tainted, TaintData[] data, int index, Object snap) {
			if (USE_WEAK_REFERENCES) tainted = new WeakReference<Object>(tainted);
			taintedObject = tainted;
			taintData = data;
			cacheIndex = index;
			snapshot   = snap;
		}

		/**
		 * Unwraps the weak reference and clears the entry once its object is collected, so later
		 * lookups never match it.
		 */
		final Object getTaintedObject() {
			Object value = taintedObject;
			if (USE_WEAK_REFERENCES && value != null) {
				value = ((WeakReference<Object>)value).get();
				if (value == null) clear();
			}
			return value;
		}

		/**
		 * Dropping the object reference means lookups no longer find this entry.
		 */
		final void clear() {
			taintedObject = null;
			taintData     = null;
			snapshot      = null;
		}

		/**
		 * Keeps the object so lookups still find the entry but report no data.
		 */
		final void clearTaintData() {
			taintData = null;
			snapshot  = null;
		}

		/**
		 * Returns 1 when it cleared a dead entry so callers can sum the count.
		 */
		final int gc() {
			if (USE_WEAK_REFERENCES) {
				Object value = taintedObject;
				if (value != null) {
					value = ((WeakReference<Object>)value).get();
					if (value == null) {
						clear();
						return 1;
					}
				}
			}
			return 0;
		}
	}

	static boolean isTainted(Object tainted) {
		// The header check comes first, so objects it rejects are reported untainted without a
		// table lookup.
		if ((FastObjectHeaderAccess.isMaybeHashed(tainted)) && getTaintDataImpl(tainted) != null) return true;
		return false;
	}

	static TaintData[] getTaintData(Object tainted) {
		if (FastObjectHeaderAccess.isMaybeHashed(tainted)) return getTaintDataImpl(tainted);
		return null;
	}

	private static TaintData[] getTaintDataImpl(Object tainted) {
		TraceInfo info = getTraceInfoImpl(tainted);
		if (info != null) return info.taintData;
		return null;
	}

	/**
	 * Claims the current index and advances it, wrapping to 0 at the queue size; the loop retries
	 * when another thread moved the index first. A wrap is reported to the collector.
	 */
	private static int nextEvictIndex() {
		int thisIndex;
		int nextIndex;
		do {
			thisIndex = NEXT_EVICTION_INDEX.get();
			nextIndex = thisIndex + 1;
			if (nextIndex >= EVICT_QUEUE_SIZE) nextIndex = 0;
		} while (!NEXT_EVICTION_INDEX.weakCompareAndSet(thisIndex, nextIndex));
		if (USE_WEAK_REFERENCES && nextIndex == 0) notifyTraceCollectorOfRollOver();
		return thisIndex;
	}

	/**
	 * Leaves the entry in place with null data rather than unlinking it.
	 */
	static void clearTaintData(Object tainted) {
		if (FastObjectHeaderAccess.isMaybeHashed(tainted)) {
			TraceInfo info = getTraceInfoImpl(tainted);
			if (info != null) info.clearTaintData();
		}
	}

	/**
	 * A null object is ignored; null data clears instead of storing.
	 */
	static void setTaintData(Object tainted, TaintData[] data) {
		if (tainted != null) {
			if (data != null) {
				addTaintData(tainted, data, null);
			} else {
				clearTaintData(tainted);
			}
		}
	}

	/**
	 * The shift set at class init maps any hash up to MAX_HASH_VALUE into the table range.
	 */
	@SuppressWarnings("restriction")
	private static int computeHashIndex(Object tainted) {
		return System.identityHashCode(tainted) >>> INDEX_SHIFT;
	}

	static TraceInfo getTraceInfo(Object tainted) {
		if (FastObjectHeaderAccess.isMaybeHashed(tainted)) return getTraceInfoImpl(tainted);
		return null;
	}

	/**
	 * Walks from the head, so when one object was added more than once, the newest entry wins.
	 */
	private static TraceInfo getTraceInfoImpl(Object tainted) {
		int hashIndex = computeHashIndex(tainted);
		TraceInfo info = TRACE_CACHE[hashIndex];
		while (info != null) {
			if (info.getTaintedObject() == tainted) {
				return info;
			}
			info = info.next;
		}
		return null;
	}

	/**
	 * Always adds a new entry, even if the object already has one; the older one is shadowed by
	 * lookup order and later evicted.
	 */
	private static void addTaintData(Object tainted, TaintData[] data, Object snapshot) {
		int addCacheIndex = computeHashIndex(tainted);
		TraceInfo addTraceInfo = new TraceInfo(tainted, data, addCacheIndex, snapshot);

		TraceInfo prevTraceInfo;
		do {
			prevTraceInfo  = TRACE_CACHE[addCacheIndex];
			addTraceInfo.next = prevTraceInfo;
			// Without atomic tracing the head is written directly and a concurrent add to the same
			// slot can be lost; otherwise the compare-and-swap repeats until no other add
			// intervened.
			if (!USE_ATOMIC_TRACING) {
				TRACE_CACHE[addCacheIndex] = addTraceInfo;
				break;
			}
		} while (!UNSAFE.compareAndSwapObject(TRACE_CACHE, 
				TRACE_INFO_ARRAY_BASE_OFFSET + addCacheIndex * TRACE_INFO_ARRAY_INDEX_SCALE,
						prevTraceInfo, addTraceInfo));

		// Back-links the old head and sweeps dead entries behind it.
		if (prevTraceInfo != null) {
			prevTraceInfo.prev = addTraceInfo;
			if (USE_WEAK_REFERENCES) runMicroGC(prevTraceInfo, true);
		}

		int nextEvictIndex = nextEvictIndex();
        	// The slot's previous occupant is the entry added one full queue length ago.
        	TraceInfo evictInfo = EVICT_QUEUE[nextEvictIndex];
        	EVICT_QUEUE[nextEvictIndex] = addTraceInfo;
        	addTraceInfo.evictIndex = nextEvictIndex;

        	if (evictInfo != null) {
        	    TraceInfo prevEvictInfo = evictInfo.prev;
            	    // A newer entry sits in front, so cutting its next link drops the evicted
            	    // entry and everything older on that chain, then sweeps toward the head.
            	    if (prevEvictInfo != null) {
            	    	prevEvictInfo.next = null;
            	if (USE_WEAK_REFERENCES) runMicroGC(prevEvictInfo, false);
            	    } else {
        	        // No predecessor means the evicted entry is still the head; the swap clears
        	        // the slot only if no newer head replaced it.
        	        int evictIndex = evictInfo.cacheIndex;
        	        if (USE_ATOMIC_TRACING) {
        	            UNSAFE.compareAndSwapObject(TRACE_CACHE,
        	                TRACE_INFO_ARRAY_BASE_OFFSET + evictIndex * TRACE_INFO_ARRAY_INDEX_SCALE, evictInfo, null);
        		} else {
        		    TRACE_CACHE[evictIndex] = null;
        		}
        	    }
        	    // With a collector, the evicted entry's fields are cleared too, so a scan still
        	    // reaching it sees it as dead.
        	    if (USE_TRACE_COLLECTOR && evictInfo.taintedObject != null) evictInfo.clear();
        	}
	}

	// Specializations for optimization //

	static void setTaintData(byte[] array, TaintData[] data) {
		if (array != null) {
			if (data != null) {
				setTaintDataImpl(array, data, null);
			} else {
				clearTaintData(array);
			}
		}
	}

	/**
	 * Copies taint for length elements from from[fromStart] into position dataStart. With no data
	 * yet, a full-length array is built; for example 10 bytes, dataStart 2, fromStart 0, length 3
	 * fill entries 2 to 4. Otherwise the existing arrays are updated in place, the snapshot
	 * refreshed over the same range, and the entry re-added, which moves it to the head and gives
	 * it a new evict slot.
	 */
	static void updateTaintData(byte[] bytes, int dataStart, TaintData[] from, int fromStart, int length) {
		TraceInfo info = getTraceInfo(bytes);
		if (info == null || info.taintData == null) {
			if (from != null) {
				TaintData[] storedData = new TaintData[bytes.length];
				System.arraycopy(from, fromStart, storedData, dataStart, length);
				addTaintData(bytes, storedData, bytes.clone());
			}
		} else {
			if (from != null) {
				System.arraycopy(from, fromStart, info.taintData, dataStart, length);
			} else {
				Arrays.fill(info.taintData, dataStart, dataStart + length, null);
			}
			// A cleared entry has no snapshot, so the whole array is copied.
			if (info.snapshot == null) {
				info.snapshot = bytes.clone();
			} else {
				System.arraycopy(bytes, dataStart, info.snapshot, dataStart, length);
			}
			addTaintData(bytes, info.taintData, info.snapshot);
		}
	}

	/**
	 * Reuses an existing snapshot array by overwriting it; otherwise takes a fresh copy.
	 */
	private static void setTaintDataImpl(byte[] array, TaintData[] data, byte[] snapshot) {
		if (snapshot == null) {
			TraceInfo info = getTraceInfo(array);
			if (info != null && info.snapshot != null) {
				snapshot = (byte[]) info.snapshot;
				System.arraycopy(array, 0, snapshot, 0, array.length);
			} else {
				snapshot = array.clone();
			}
		}
		addTaintData(array, data, snapshot);
	}

	static TaintData[] getTaintData(byte[] array) {
		if (FastObjectHeaderAccess.isMaybeHashed(array)) return getTaintDataImpl(array);
		return null;
	}

	/**
	 * Returns the data only if a snapshot exists; any tainted element whose value differs from the
	 * snapshot loses its taint, and this change is made in the stored array itself.
	 */
	private static TaintData[] getTaintDataImpl(byte[] array) {
		TraceInfo info = getTraceInfoImpl(array);
		if (info != null) {
			byte[] snapshot = (byte[]) info.snapshot;
			if (snapshot != null) {
				TaintData[] data = info.taintData;
				if (data != null) {
					for (int i = 0; i < data.length; ++i) {
						if (data[i] != null && array[i] != snapshot[i]) {
							data[i] = null;
						}
					}
					return data;
				}
			}
		}
		return null;
	}

	static void setTaintData(char[] array, TaintData[] data) {
		if (array != null) {
			if (data != null) {
				setTaintDataImpl(array, data, null);
			} else {
				clearTaintData(array);
			}
		}
	}

	/**
	 * Same steps as the byte variant, for char arrays.
	 */
	static void updateTaintData(char[] chars, int dataStart, TaintData[] from, int fromStart, int length) {
		TraceInfo info = getTraceInfo(chars);
		if (info == null || info.taintData == null) {
			if (from != null) {
				TaintData[] storedData = new TaintData[chars.length];
				System.arraycopy(from, fromStart, storedData, dataStart, length);
				addTaintData(chars, storedData, chars.clone());
			}
		} else {
			if (from != null) {
				System.arraycopy(from, fromStart, info.taintData, dataStart, length);
			} else {
				Arrays.fill(info.taintData, dataStart, dataStart + length, null);
			}
			if (info.snapshot == null) {
				info.snapshot = chars.clone();
			} else {
				System.arraycopy(chars, dataStart, info.snapshot, dataStart, length);
			}
			addTaintData(chars, info.taintData, info.snapshot);
		}
	}

	private static void setTaintDataImpl(char[] array, TaintData[] data, char[] snapshot) {
		if (snapshot == null) {
			TraceInfo info = getTraceInfo(array);
			if (info != null && info.snapshot != null) {
				snapshot = (char[]) info.snapshot;
				System.arraycopy(array, 0, snapshot, 0, array.length);
			} else {
				snapshot = array.clone();
			}
		}
		addTaintData(array, data, snapshot);
	}

	static TaintData[] getTaintData(char[] array) {
		if (FastObjectHeaderAccess.isMaybeHashed(array)) return getTaintDataImpl(array);
		return null;
	}

	/**
	 * Same snapshot comparison as the byte variant, for char arrays.
	 */
	private static TaintData[] getTaintDataImpl(char[] array) {
		TraceInfo info = getTraceInfoImpl(array);
		if (info != null) {
			char[] snapshot = (char[]) info.snapshot;
			if (snapshot != null) {
				TaintData[] data = info.taintData;
				if (data != null) {
					for (int i = 0; i < data.length; ++i) {
						if (data[i] != null && array[i] != snapshot[i]) {
							data[i] = null;
						}
					}
					return data;
				}
			}
		}
		return null;
	}

	/**
	 * Forced on whenever a collector runs.
	 */
	private static final boolean USE_WEAK_REFERENCES;
	private static final boolean USE_ATOMIC_TRACING = Flag.getBoolean("com.obnonex.UseAtomicTracing");
	private static final int MAX_CACHE_SIZE_WITH_NO_COLLECTOR = 128 * 1024;
	private static final int MAX_CACHE_SIZE = 1024 * 1024;
	private static final int MIN_CACHE_SIZE = 32 * 1024;
	private static final boolean IS_DOT_NET_AGENT = false;
	private static final long MAX_26BIT_VALUE = 0x3ffffff;
	private static final long MAX_31BIT_VALUE = 0x7fffffff;
	/**
	 * Upper bound of the identity hash range used to size INDEX_SHIFT.
	 */
	private static final long MAX_HASH_VALUE  = MAX_31BIT_VALUE;

	private static final TraceCollector TRACE_COLLECTOR;
	private static final AtomicInteger NEXT_EVICTION_INDEX = new AtomicInteger();
	/**
	 * Ring of the most recent adds, one slot per add; its length equals TRACE_CACHE_SIZE.
	 */
	private static final TraceInfo[] EVICT_QUEUE;
	private static final int EVICT_QUEUE_SIZE;

	private static final int INDEX_SHIFT;
	private static final TraceInfo[] TRACE_CACHE;
	private static final int TRACE_CACHE_CAPACITY; // live lists, including potential nulls
	/**
	 * The power-of-two flow count; the table itself may be larger.
	 */
	private static final int TRACE_CACHE_SIZE;
	private static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;
	/**
	 * Offsets for the compare-and-swap operations on TraceInfo arrays.
	 */
	private static final int TRACE_INFO_ARRAY_BASE_OFFSET  = UnsafeUtils.arrayBaseOffset(TraceInfo[].class);
	private static final int TRACE_INFO_ARRAY_INDEX_SCALE  = UnsafeUtils.arrayIndexScale(TraceInfo[].class);

	static {
		int userMaxTaintDataFlows = Flag.getIntOrZero("com.obnonex.MaxTaintDataFlows");
		// The flag is clamped to [32K, 1M] and rounded down to a power of two: 100000 becomes
		// 65536, and 0 gives 32768.
		int userCacheSize  = Math.max(MIN_CACHE_SIZE, Math.min(userMaxTaintDataFlows, MAX_CACHE_SIZE));
		int cacheSizePowerOf2 = Integer.highestOneBit(userCacheSize);
		TRACE_CACHE_SIZE = cacheSizePowerOf2;
		TraceCollector traceCollector = null;
		// A collector starts if requested or if the size exceeds 128K; it runs as a daemon in the
		// root thread group.
		if (Flag.getBoolean("com.obnonex.UseTraceCollector") || cacheSizePowerOf2 > MAX_CACHE_SIZE_WITH_NO_COLLECTOR) {
			ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
			while (rootGroup.getParent() != null) rootGroup = rootGroup.getParent();
			traceCollector = new TraceCollector();
			Thread collectorThread = new Thread(rootGroup, traceCollector);
			collectorThread.setDaemon(true);
			collectorThread.start();
		}
		TRACE_COLLECTOR  = traceCollector;
		USE_TRACE_COLLECTOR = (TRACE_COLLECTOR != null);

		boolean useWeakReferences = Flag.getBoolean("com.obnonex.UseWeakTracing");
		if (USE_TRACE_COLLECTOR || cacheSizePowerOf2 > MAX_CACHE_SIZE_WITH_NO_COLLECTOR) useWeakReferences = true;
		USE_WEAK_REFERENCES = useWeakReferences;

		EVICT_QUEUE = new TraceInfo[cacheSizePowerOf2];
		EVICT_QUEUE_SIZE = EVICT_QUEUE.length;

		int overAllocatedSize = cacheSizePowerOf2;
		// Slots per flow: four times up to 256K, twice at 512K, once at 1M; 65536 flows give
		// 262144 slots.
		if (cacheSizePowerOf2 <= (256 * 1024)) {
			overAllocatedSize *= 4;
		} else if (cacheSizePowerOf2 == (512 * 1024)) {
			overAllocatedSize *= 2;
		} else if (cacheSizePowerOf2 >= (1024 * 1024)) {
			overAllocatedSize = cacheSizePowerOf2;
		}

		TRACE_CACHE_CAPACITY = overAllocatedSize;
		TRACE_CACHE = new TraceInfo[TRACE_CACHE_CAPACITY];

		int hashesPerIndex = (int) (MAX_HASH_VALUE / TRACE_CACHE_CAPACITY);
		// For 131072 slots, hashesPerIndex is 16383, which needs 14 bits, so the shift is 14 and
		// the largest hash maps to 131071.
		INDEX_SHIFT = 32 - Integer.numberOfLeadingZeros(hashesPerIndex);

		if (LOG_TRACE_COLLECTOR) {
			StringBuilder sb = new StringBuilder();
			sb.append("Examplesoft debug (LogTraceCollector): Object header trace cache initialized:");
			sb.append("\n    user taint data flows: ").append(userMaxTaintDataFlows);
			sb.append("\n    max taint data flows: ").append(cacheSizePowerOf2);
			sb.append("\n    trace cache capacity: ").append(TRACE_CACHE_CAPACITY);
			sb.append("\n    trace cache size: ").append(TRACE_CACHE_SIZE);
			sb.append("\n    evict queue size: ").append(EVICT_QUEUE_SIZE);
			sb.append("\n    using atomic tracing: ").append(USE_ATOMIC_TRACING);
			sb.append("\n    using weak tracing: ").append(USE_WEAK_REFERENCES);
			sb.append("\n    using trace collector: ").append(USE_TRACE_COLLECTOR);
			sb.append("\n    run trace collector after system collector: ").append(RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR);
			sb.append("\n    run trace compaction: ").append(RUN_TRACE_COMPACTION);
			sb.append("\n    trace collector interval: ").append(TRACE_COLLECTOR_INTERVAL);
			sb.append("\n    trace collector yield: ").append(TRACE_COLLECTOR_YIELD);
			sb.append("\n    trace collector yield interval: ").append(TRACE_COLLECTOR_YIELD_INTERVAL);
			System.out.println(sb);
		}
	}
}
