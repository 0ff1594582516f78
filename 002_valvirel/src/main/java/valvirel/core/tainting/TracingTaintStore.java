package valvirel.core.tainting;

/** Wraps a taint store and reports every taint change of a string or builder (TraceMemoryTainting). */
public class TracingTaintStore extends TaintStore {

    final TaintStore store;

    public TracingTaintStore(TaintStore store) {
        this.store = store;
    }

    void updated(CharSequence string, TaintData[] taintData) {
        TaintDebugger.traceUpdate(string, taintData);
    }

    @Override
    boolean isStoreUsingObjectHeaderTracing() {
        return store.isStoreUsingObjectHeaderTracing();
    }

    @Override
    boolean isStringHashcodeTainted() {
        return store.isStringHashcodeTainted();
    }

    @Override
    boolean isUsingCapacityExpansion() {
        return store.isUsingCapacityExpansion();
    }

    @Override
    boolean isTainted(String string) {
        return store.isTainted(string);
    }

    @Override
    boolean isTainted(StringBuilder string) {
        return store.isTainted(string);
    }

    @Override
    boolean isTainted(StringBuffer string) {
        return store.isTainted(string);
    }

    @Override
    void setTaintData(String string, TaintData[] taintData, boolean sanitise) {
        store.setTaintData(string, taintData, sanitise);
        updated(string, taintData);
    }

    @Override
    void setTaintData(StringBuilder string, TaintData[] taintData) {
        store.setTaintData(string, taintData);
        updated(string, taintData);
    }

    @Override
    void setTaintData(StringBuffer string, TaintData[] taintData) {
        store.setTaintData(string, taintData);
        updated(string, taintData);
    }

    @Override
    TaintData[] getTaintData(String string) {
        return store.getTaintData(string);
    }

    @Override
    TaintData[] getTaintData(StringBuilder string) {
        return store.getTaintData(string);
    }

    @Override
    TaintData[] getTaintData(StringBuffer string) {
        return store.getTaintData(string);
    }

    @Override
    int hashCode(String string, int storedHashCode) {
        return store.hashCode(string, storedHashCode);
    }

    @Override
    boolean isTainted(byte[] bytes) {
        return store.isTainted(bytes);
    }

    @Override
    TaintData[] getTaintData(byte[] bytes) {
        return store.getTaintData(bytes);
    }

    @Override
    void setTaintData(byte[] bytes, TaintData[] taintData) {
        store.setTaintData(bytes, taintData);
    }

    @Override
    void updateTaintData(byte[] destination, int destinationStart, TaintData[] sourceTaintData, int sourceStart, int length) {
        store.updateTaintData(destination, destinationStart, sourceTaintData, sourceStart, length);
    }

    @Override
    boolean isTainted(char[] chars) {
        return store.isTainted(chars);
    }

    @Override
    TaintData[] getTaintData(char[] chars) {
        return store.getTaintData(chars);
    }

    @Override
    void setTaintData(char[] chars, TaintData[] taintData) {
        store.setTaintData(chars, taintData);
    }

    @Override
    void updateTaintData(char[] destination, int destinationStart, TaintData[] sourceTaintData, int sourceStart, int length) {
        store.updateTaintData(destination, destinationStart, sourceTaintData, sourceStart, length);
    }
}
