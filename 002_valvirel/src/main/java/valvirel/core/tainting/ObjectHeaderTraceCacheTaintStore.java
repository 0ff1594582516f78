package valvirel.core.tainting;

/** Keeps the taint of each object in the identity side table ObjectHeaderTraceCache; the objects are not changed. */
final class ObjectHeaderTraceCacheTaintStore extends TaintStore {

    @Override
    boolean isStoreUsingObjectHeaderTracing() {
        return true;
    }

    @Override
    boolean isStringHashcodeTainted() {
        return false;
    }

    @Override
    boolean isUsingCapacityExpansion() {
        return false;
    }

    @Override
    boolean isTainted(String string) {
        return ObjectHeaderTraceCache.isTainted(string);
    }

    @Override
    boolean isTainted(StringBuilder string) {
        return ObjectHeaderTraceCache.isTainted(string);
    }

    @Override
    boolean isTainted(StringBuffer string) {
        return ObjectHeaderTraceCache.isTainted(string);
    }

    @Override
    void setTaintData(String string, TaintData[] taintData, boolean sanitise) {
        ObjectHeaderTraceCache.setTaintData(string, taintData);
    }

    @Override
    void setTaintData(StringBuilder string, TaintData[] taintData) {
        ObjectHeaderTraceCache.setTaintData(string, taintData);
    }

    @Override
    void setTaintData(StringBuffer string, TaintData[] taintData) {
        ObjectHeaderTraceCache.setTaintData(string, taintData);
    }

    @Override
    TaintData[] getTaintData(String string) {
        return ObjectHeaderTraceCache.getTaintData(string);
    }

    @Override
    TaintData[] getTaintData(StringBuilder string) {
        return ObjectHeaderTraceCache.getTaintData(string);
    }

    @Override
    TaintData[] getTaintData(StringBuffer string) {
        return ObjectHeaderTraceCache.getTaintData(string);
    }

    @Override
    int hashCode(String string, int storedHashCode) {
        return storedHashCode;
    }

    @Override
    boolean isTainted(byte[] bytes) {
        return ObjectHeaderTraceCache.getTaintData(bytes) != null;
    }

    @Override
    TaintData[] getTaintData(byte[] bytes) {
        return ObjectHeaderTraceCache.getTaintData(bytes);
    }

    @Override
    void setTaintData(byte[] bytes, TaintData[] taintData) {
        ObjectHeaderTraceCache.setTaintData(bytes, taintData);
    }

    @Override
    void updateTaintData(byte[] destination, int destinationStart, TaintData[] sourceTaintData, int sourceStart, int length) {
        ObjectHeaderTraceCache.updateTaintData(destination, destinationStart, sourceTaintData, sourceStart, length);
    }

    @Override
    boolean isTainted(char[] chars) {
        return ObjectHeaderTraceCache.getTaintData(chars) != null;
    }

    @Override
    TaintData[] getTaintData(char[] chars) {
        return ObjectHeaderTraceCache.getTaintData(chars);
    }

    @Override
    void setTaintData(char[] chars, TaintData[] taintData) {
        ObjectHeaderTraceCache.setTaintData(chars, taintData);
    }

    @Override
    void updateTaintData(char[] destination, int destinationStart, TaintData[] sourceTaintData, int sourceStart, int length) {
        ObjectHeaderTraceCache.updateTaintData(destination, destinationStart, sourceTaintData, sourceStart, length);
    }
}
