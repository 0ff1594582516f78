package valvirel.core.tainting;

/** Used when taint tracking is off or not possible on this JVM: nothing is ever tainted. */
public final class UnsupportedTaintStore extends UntrackedArraysTaintStore {

    @Override
    boolean isStoreUsingObjectHeaderTracing() {
        return false;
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
        return false;
    }

    @Override
    boolean isTainted(StringBuilder string) {
        return false;
    }

    @Override
    boolean isTainted(StringBuffer string) {
        return false;
    }

    @Override
    void setTaintData(String string, TaintData[] taintData, boolean sanitise) {
    }

    @Override
    void setTaintData(StringBuilder string, TaintData[] taintData) {
    }

    @Override
    void setTaintData(StringBuffer string, TaintData[] taintData) {
    }

    @Override
    TaintData[] getTaintData(String string) {
        return null;
    }

    @Override
    TaintData[] getTaintData(StringBuilder string) {
        return null;
    }

    @Override
    TaintData[] getTaintData(StringBuffer string) {
        return null;
    }

    @Override
    int hashCode(String string, int storedHashCode) {
        return storedHashCode;
    }
}
