/*
 * Abstract home for the taint arrays attached to strings, string builders, string buffers and byte
 * and char arrays, with one shared instance, IMPL, built when the class is initialised. Building
 * it asks TaintStoreSelector for a concrete store and wraps that store in a TestTaintStore when
 * TaintDebugger.TEST_TAINTING is set. Subclasses supply every per-type query and write. The base
 * class adds only the builder and buffer updateTaintData helpers, which route through the subclass
 * setTaintData.
 */
package valvirel.core.tainting;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

public abstract class TaintStore
{
    protected static int NOT_TAINTED_INDEX = -1;

    /**
     * Created once during static initialisation, so the selector runs and the choice is fixed
     * before any static method here can be called.
     */
    public static final TaintStore IMPL = makeDefaultImpl();

    public static boolean isUsingObjectHeaderTracing()
    {
        // Answered by whichever store was chosen, or by the test wrapper when one is in use.
        return IMPL.isStoreUsingObjectHeaderTracing();
    }

    private static TaintStore makeDefaultImpl()
    {
        TaintStore taintStore = TaintStoreSelector.select().makeTaintStore();
        if (TaintDebugger.TEST_TAINTING)
        {
            // The wrapper receives the already built store, so both constructors run and two
            // initialisation lines are logged, the inner store first.
            taintStore = new TestTaintStore(taintStore);
        }
        return taintStore;
    }

    protected TaintStore()
    {
        // getClass() reports the concrete subclass, not TaintStore; every subclass passes through
        // here because this is the only constructor.
        VMLog.info(LogCategory.TAINTING, "TaintStore initialized with " + getClass().getName());
    }

    abstract boolean isStoreUsingObjectHeaderTracing();

    abstract boolean isStringHashcodeTainted();

    abstract boolean isUsingCapacityExpansion();

    abstract boolean isTainted(String string);

    abstract boolean isTainted(StringBuilder string);

    abstract boolean isTainted(StringBuffer string);

    abstract void setTaintData(String string, TaintData[] taintData, boolean sanitise);

    abstract void setTaintData(StringBuilder string, TaintData[] taintData);

    // Only stores the new taint data when it is a different array from the old one
    void updateTaintData(StringBuilder string, TaintData[] oldTaintData, TaintData[] newTaintData)
    {
        // The check compares references: a new array with equal contents still causes a write, and
        // null to null skips it.
        if (newTaintData != oldTaintData)
        {
            setTaintData(string, newTaintData);
        }
    }

    abstract void setTaintData(StringBuffer string, TaintData[] taintData);

    // Only stores the new taint data when it is a different array from the old one
    void updateTaintData(StringBuffer string, TaintData[] oldTaintData, TaintData[] newTaintData)
    {
        // Same reference rule as the StringBuilder variant: only a different array instance is
        // passed on to setTaintData.
        if (newTaintData != oldTaintData)
        {
            setTaintData(string, newTaintData);
        }
    }

    abstract TaintData[] getTaintData(String string);

    abstract TaintData[] getTaintData(StringBuilder string);

    abstract TaintData[] getTaintData(StringBuffer string);

    abstract int hashCode(String string, int storedHashCode);

    abstract boolean isTainted(byte[] bytes);

    abstract TaintData[] getTaintData(byte[] bytes);

    abstract void setTaintData(byte[] bytes, TaintData[] taintData);

    abstract void updateTaintData(byte[] destination, int destinationStart, TaintData[] sourceTaintData, int sourceStart, int length);

    abstract boolean isTainted(char[] chars);

    abstract TaintData[] getTaintData(char[] chars);

    abstract void setTaintData(char[] chars, TaintData[] taintData);

    abstract void updateTaintData(char[] destination, int destinationStart, TaintData[] sourceTaintData, int sourceStart, int length);
}
