/*
 * Describes the outcome of one lexing step. It is either one of the two shared markers, PASS and
 * INCOMPLETE, or an instance carrying a data wrapper flagged as a syntax mutation or as modified
 * lexed data. The syntaxMutation and getPartialCompleted factories clone the wrapper, while
 * makeModified reshapes the caller's wrapper in place.
 */
package valvirel.core.lexer;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintData;

public class Result {
    public static final Result PASS = new Result(true, false) {
        @Override
        public String toString() {
            return "PASS";
        }
    };
    public static final Result INCOMPLETE = new Result(false, true) {
        @Override
        public String toString() {
            return "INCOMPLETE";
        }
    };

    public final boolean pass;
    public final boolean incomplete;
    private final boolean syntaxMutation;

    private final DataWrapper data;

    private Result(boolean pass, boolean incomplete) {
        // While PASS is being built it is still null, and while INCOMPLETE is built INCOMPLETE is
        // still null, so only the two static markers get past this check.
        if (PASS != null && INCOMPLETE != null) {
            throw new IllegalStateException("Already initialized!");
        }
        // Exactly one of pass and incomplete must be true.
        if ((pass && incomplete) || (!pass & !incomplete)) {
            throw new IllegalArgumentException("Should be either pass or incomplete!");
        }
        this.pass = pass;
        this.incomplete = incomplete;
        this.syntaxMutation = false;
        this.data = null;
    }

    private Result(boolean syntaxMutation, DataWrapper data) {
        this.pass = false;
        this.incomplete = false;
        this.syntaxMutation = syntaxMutation;
        this.data = data;
    }

    public final boolean isSyntaxMutation() {
        return syntaxMutation;
    }

    public final boolean isModified() {
        // A data-carrying result counts as modified unless it is a syntax mutation; the markers
        // have no data and so are never modified.
        return data != null && !syntaxMutation;
    }

    public String getLexedData() {
        if (data != null) {
            return data.getLexedData();
        }
        return null;
    }

    public TaintData[] getTaintData() {
        if (data == null) {
            return null;
        }
        return data.getTaintData();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(isModified() ? "MODIFIED[" : "SYNTAX_MUTATION[")
                .append(data == null ? "null" : data.toString(data.offset, data.end))
                .append(']');
        if (data != null) {
            sb.append(" ").append(data.debugString());
        }
        return sb.toString();
    }

    public static Result syntaxMutation(final DataWrapper data, int offset) {
        // clone data wrapper value since lexer free to modify some state
        DataWrapper newData = data.clone();
        // The copy's offset marks where the mutation was found, while the lexer's own wrapper
        // keeps its state.
        newData.offset = offset;
        VMLog.debug(LogCategory.XSS, "Syntax mutation found");
        VMLog.debugWithTrace(LogCategory.XSS, new Throwable(data.debugString()));
        return new Result(true, newData);
    }

    static Result getPartialCompleted(final DataWrapper data, int start, int offset) {
        // clone data wrapper value since lexer free to modify some state
        DataWrapper newData = data.clone();
        newData.setBounds(start, offset, start);
        return new Result(false, newData);
    }

    static Result makeModified(DataWrapper data) {
        data.setBounds(data.start, data.offset, data.start);
        return new Result(false, data);
    }

    /**
     * Reuses the given result's data reference without copying; the new result counts as modified
     * whenever that data is non-null.
     */
    public static Result makeNotMutationWithClonedData(Result result) {
        return new Result(false, result.data);
    }
}
