package valvirel.core.tainting;

/** Makes the taint label for data that enters from a source, describing the current request. */
public interface TaintDataFactory {

    TaintData createTaintData(TaintSource source);
}
