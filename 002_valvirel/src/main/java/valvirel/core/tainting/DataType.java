package valvirel.core.tainting;

/** The taint-tracked character sequence types; ordinals index the debug counters. */
enum DataType {
    STRING,
    STRINGBUILDER,
    STRINGBUFFER;

    static DataType getType(CharSequence sequence) {
        if (sequence instanceof String) {
            return STRING;
        }
        if (sequence instanceof StringBuilder) {
            return STRINGBUILDER;
        }
        if (sequence instanceof StringBuffer) {
            return STRINGBUFFER;
        }
        return null;
    }
}
