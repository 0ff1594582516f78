/*
 * Tracks, per thread, how deeply that thread is nested in privileged sections. Each start raises a
 * thread-local counter, each end lowers it, and the thread counts as inside while its counter is
 * above zero, so starts and ends must be paired on the same thread.
 */
package obnonex.privileges;

/**
 * A per-thread privileged context, tracked by a nesting counter.
 */
public final class SimplePrivilegedContext {

    private final ThreadLocal<Counter> entryCounter = new ThreadLocal<Counter>();
    
    public boolean isInsidePrivilegedContext() {
        final Counter currentCounter = this.entryCounter.get();
        // A thread with no counter reads as outside, and so does one whose ends have outnumbered
        // its starts and pushed the value below zero.
        return (currentCounter != null) && (currentCounter.value > 0);
    }
    
    public void startPrivilegedContext() {
        final Counter counter = summonCounter();
        counter.value++;
    }
    
    public void endPrivilegedContext() {
        final Counter counter = summonCounter();
        counter.value--;
    }

    private Counter summonCounter() {
        
        Counter storedCounter = this.entryCounter.get();
        if (storedCounter == null) {
            storedCounter = new Counter();
            this.entryCounter.set(storedCounter);
        }
        
        return storedCounter;
    }
    
    private static final class Counter {
        int value;
    }
}
