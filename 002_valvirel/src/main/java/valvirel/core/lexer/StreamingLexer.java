/*
 * Base for incremental lexers fed input chunk by chunk. lex(String, ...) wraps a chunk, and the
 * subclass's lex(DataWrapper) advances data.offset and reports a Result. When that Result is
 * INCOMPLETE, the unconsumed tail from offset to end is buffered. The next chunk is appended to
 * that tail before lexing, and the joined wrapper is flagged modified so that a passing result
 * comes back as modified data. Any throwable from lexing is reported to the lexing self-test when
 * that is enabled, then thrown on.
 */
package valvirel.core.lexer;

import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.UnsafeUtils;

public abstract class StreamingLexer {
    private final StringDataWrapperFactory stringDataWrapperFactory;
    private final StringDataWrapper stringWrapper;

    private DataWrapper bufferDataWrapper;

    public StreamingLexer(final StringDataWrapperFactory stringDataWrapperFactory) {
        this.stringDataWrapperFactory = stringDataWrapperFactory;
        this.stringWrapper = stringDataWrapperFactory.newStringDataWrapper();
    }

    public abstract Result lex(DataWrapper data);

    protected abstract Result loaded(LexerStack lexers, DataWrapper data);

    protected abstract Result unloaded(LexerStack lexers, DataWrapper data);

    public final Result lex(String value, int offset, int length, TaintData[] taintData) {
        int end = offset + length;
        int dataLength = value.length();
        // An empty value, or a range running past the value's end, is not lexed and passes.
        if (dataLength <= 0 || end > dataLength) {
            // No text at this point to lex.
            return Result.PASS;
        }

        return consumeResult(stringWrapper.wrap(value, offset, end, taintData));
    }

    private Result consumeResult(DataWrapper data) {
        try {
            if (bufferDataWrapper == null) {
                Result result = lex(data);
                // A plain pass over unmodified data needs no buffering or clearing; every other
                // outcome goes through checkResult.
                if (!result.pass || data.modified) {
                    return checkResult(data, result);
                }
                return result;
            }
            else {
                return lexWithBufferedData(data);
            }
        } catch (Throwable t) { //NOSONAR
            return lexFailed(data, t);
        }
    }

    private Result lexFailed(DataWrapper data, Throwable t) {
        if (BuiltInSelfTest.LEXING.isEnabled()) {
            BuiltInSelfTest.LEXING.fail(t);
        }
        throw UnsafeUtils.throwException(t);
    }

    private Result checkResult(DataWrapper data, Result result) {
        if (result.incomplete) {
            bufferData(data);
            // After buffering, if the lexer consumed some input before stopping, that consumed
            // part start..offset is returned as a partial result; otherwise the INCOMPLETE marker
            // itself is returned.
            return getCompletedData(data, result);
        }
        else {
            if (result.pass && data.modified) {
                result = Result.makeModified(data);
            }
            // A finished result drops any carried-over tail, so the next chunk is lexed on its
            // own.
            clearBuffer();
            return result;
        }
    }

    private Result getCompletedData(DataWrapper data, Result result) {
        if (data.offset - data.start > 0) {
            result = Result.getPartialCompleted(data, data.start, data.offset);
        }
        return result;
    }

    private Result lexWithBufferedData(DataWrapper data) {
        data = appendToBufferedData(data);
        return checkResult(data, lex(data));
    }

    // Keeps the unconsumed rest of an incomplete input, with its taint, until more input arrives.
    private void bufferData(DataWrapper data) {
        String buf = data.toString(data.offset, data.end);
        TaintData[] taint = data.getTaintData();
        if (taint != null) {
            // Taint is indexed like the characters, so it is sliced to the same range to line up
            // with the new wrapper starting at 0.
            taint = Arrays.copyOfRange(taint, data.offset, data.end);
        }
        bufferDataWrapper = stringDataWrapperFactory.newStringDataWrapper()
                .wrap(buf, 0, buf.length(), taint);
    }

    private DataWrapper appendToBufferedData(DataWrapper data) {
        if (bufferDataWrapper != null) {
            String savedString = bufferDataWrapper.toString(bufferDataWrapper.offset, bufferDataWrapper.end);
            String appendString = data.toString(data.offset, data.end);
            String joinedString = savedString.concat(appendString);
            TaintData[] joinedTaint = null;
            if (bufferDataWrapper.getTaintData() != null || data.getTaintData() != null) {
                // one of the values has taint, so need to merge it
                joinedTaint = new TaintData[joinedString.length()];
                TaintData[] savedTaint = bufferDataWrapper.getTaintData();
                if (savedTaint != null) {
                    System.arraycopy(savedTaint, bufferDataWrapper.offset, joinedTaint, 0, bufferDataWrapper.end - bufferDataWrapper.offset);
                }
                TaintData[] appendTaint = data.getTaintData();
                if (appendTaint != null) {
                    System.arraycopy(appendTaint, data.offset, joinedTaint, savedString.length(), data.end - data.offset);
                }
            }
            data = stringDataWrapperFactory.newStringDataWrapper()
                    .wrap(joinedString, 0, joinedString.length(), joinedTaint);
            // Marks the joined input so that checkResult wraps a pass as a modified result.
            data.modified = true;
        }
        return data;
    }

    private void clearBuffer() {
        bufferDataWrapper = null;
    }
}
