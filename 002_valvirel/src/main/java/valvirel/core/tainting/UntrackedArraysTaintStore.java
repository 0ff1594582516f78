package valvirel.core.tainting;

/** A store that does not track plain byte[]/char[]: they are never tainted. */
abstract class UntrackedArraysTaintStore extends TaintStore {

    @Override
    boolean isTainted(byte[] bytes) {
        return false;
    }

    @Override
    TaintData[] getTaintData(byte[] bytes) {
        return null;
    }

    @Override
    void setTaintData(byte[] bytes, TaintData[] taintData) {
    }

    @Override
    void updateTaintData(byte[] destination, int destinationStart, TaintData[] sourceTaintData, int sourceStart, int length) {
    }

    @Override
    boolean isTainted(char[] chars) {
        return false;
    }

    @Override
    TaintData[] getTaintData(char[] chars) {
        return null;
    }

    @Override
    void setTaintData(char[] chars, TaintData[] taintData) {
    }

    @Override
    void updateTaintData(char[] destination, int destinationStart, TaintData[] sourceTaintData, int sourceStart, int length) {
    }
}
