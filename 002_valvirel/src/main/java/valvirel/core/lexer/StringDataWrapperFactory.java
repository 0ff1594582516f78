package valvirel.core.lexer;

public class StringDataWrapperFactory {
    // com.obnonex.FastStringLexing: both modes read the String through charAt here
    public static StringDataWrapperFactory makeFactory(boolean fastStringLexing) {
        return new StringDataWrapperFactory();
    }

    public StringDataWrapper newStringDataWrapper() {
        return new StringDataWrapper();
    }
}
