package valvirel.core.tainting;

/** The taint label of one character: where it came from and the request that brought it. */
public final class TaintData {

    public final TaintSource source;
    public final TaintDescription taintDescription;

    public TaintData(TaintSource source, TaintDescription taintDescription) {
        this.source = source;
        this.taintDescription = taintDescription;
    }

    @Override
    public String toString() {
        return TaintDebugger.toString(this);
    }
}
