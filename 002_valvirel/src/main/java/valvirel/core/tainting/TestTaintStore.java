package valvirel.core.tainting;

import valvirel.core.logging.BuiltInSelfTest;

/** BuiltInSelfTest TAINTING: checks that taint stored for a string or builder reads back whole and fits its length. */
final class TestTaintStore extends TracingTaintStore {

    TestTaintStore(TaintStore store) {
        super(store);
    }

    @Override
    void updated(CharSequence string, TaintData[] taintData) {
        TaintData[] stored = string instanceof String ? store.getTaintData((String) string)
                : string instanceof StringBuilder ? store.getTaintData((StringBuilder) string)
                : store.getTaintData((StringBuffer) string);
        if (taintData == null ? stored != null : stored == null || stored.length != taintData.length) {
            BuiltInSelfTest.TAINTING.fail("taint data of " + DataType.getType(string) + " does not read back");
        } else if (taintData != null && (string instanceof String ? taintData.length != string.length() : taintData.length < string.length())) {
            BuiltInSelfTest.TAINTING.fail("taint data length " + taintData.length + " does not fit " + DataType.getType(string) + " length " + string.length());
        }
    }
}
