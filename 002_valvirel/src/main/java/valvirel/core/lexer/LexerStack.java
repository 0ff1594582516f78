/*
 * Keeps the nested lexers currently active as an array-backed stack, calling a lexer's loaded hook
 * when it is pushed and its unloaded hook when it is popped.
 */
package valvirel.core.lexer;

import java.util.Arrays;

public class LexerStack {
    private static final int MIN_LEXER_STACK_SIZE = 10;

    private StreamingLexer[] loadedLexers = new StreamingLexer[MIN_LEXER_STACK_SIZE];

    private int loadedCount;

    public Result loadLexer(StreamingLexer lexer, DataWrapper data) {
        loadedLexers[loadedCount++] = lexer;
        // Grows one push early: with the initial 10 slots, the ninth push makes loadedCount 9, and
        // 10 >= 10 doubles the array to 20.
        if (loadedCount + 1 >= loadedLexers.length) {
            loadedLexers = Arrays.copyOf(loadedLexers, loadedLexers.length * 2);
        }
        return lexer.loaded(this, data);
    }

    public StreamingLexer getLoadedLexer() {
        return loadedCount == 0 ? null : loadedLexers[loadedCount - 1];
    }

    public Result unloadLexer(StreamingLexer lexer, DataWrapper data) {
        // Needs a non-empty stack.
        StreamingLexer topLexer = loadedLexers[--loadedCount];
        if (topLexer == lexer) {
            return lexer.unloaded(this, data);
        }
        return Result.PASS;
    }
}
