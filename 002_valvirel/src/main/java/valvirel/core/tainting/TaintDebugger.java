/*
 * Provides debugging support for the tainting system: built-in self-test checks, optional memory
 * tracing and hit/miss statistics. The static initialiser reads the self-test flags and the
 * tracing flag. It then calls resetState, which creates the statistics counters only when tracing
 * is on. The public test methods and trace methods each run inside a per-thread tracing section,
 * opened by startTracing and closed by stopTracing. Comparisons that fail are reported through
 * BuiltInSelfTest.TAINTING. traceUpdate builds a multi-line report for each updated tainted
 * sequence in a buffer reused per thread, and writes the report to the trace file or to
 * System.out.
 */
package valvirel.core.tainting;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLongArray;

import valvirel.core.config.Flag;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * Functionality to help debugging of the tainting system.
 */
public final class TaintDebugger {

    /**
     * Falls back to "\n" when the line.separator property is not set.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    /**
     * SimpleDateFormat keeps mutable state, so every use in traceUpdate locks on this instance.
     */
    private static final DateFormat TIMESTAMP_FORMAT;
    /**
     * Holds Boolean.TRUE while a tracing section is open on the current thread, and nothing
     * otherwise. Only Boolean.TRUE is ever stored, which is why the identity comparisons below
     * work.
     */
    private static final ThreadLocal<Boolean> IS_CURRENT_THREAD_TRACING = new ThreadLocal<>();
    /**
     * The flag name with its prefix stripped, used as the logging category for tracing messages.
     */
    private static final String TRACE_MEMORY_TAINTING_FLAG =
            Flag.removeObnonexPrefix("com.obnonex.TraceMemoryTainting");
    private static final String BUILT_IN_SELF_TEST_FLAG =
            Flag.removeObnonexPrefix("com.obnonex.BuiltInSelfTest");

    /**
     * Initial capacity of each thread's reusable trace buffer.
     */
    private static final int MIN_TRACE_BUFFER_LENGTH = 1024;
    /**
     * Set by configure when a "file=" command opens a file. While it is null, trace output goes to
     * System.out.
     */
    private static PrintStream TRACE_FILE;
    /**
     * The text after each "?" command. It stays null when no such command was given.
     */
    private static String[] TRACE_SEARCH_COMMANDS;

    public static final boolean TRACE_TAINTING;
    public static final boolean TEST_TAINTING;
    /**
     * True when any of tracing, TAINTING self-test or TAINTDATA self-test is enabled.
     */
    private static final boolean DEBUG_TAINTING;

    static {
        final boolean testTaintData = BuiltInSelfTest.TAINTDATA.isEnabled();
        TEST_TAINTING = BuiltInSelfTest.TAINTING.isEnabled();

        if(TEST_TAINTING && JREInfo.getHostInfo().isJava9Plus()) {
            ConsoleLogger.getInstance().debug(BUILT_IN_SELF_TEST_FLAG,
                    "When testing TAINTING use '-XX:-CompactStrings' flag to test UTF16 tainting");
        }
        // TRACE_TAINTING has to be assigned before resetState runs, because resetState builds the
        // counters only when tracing is on. Otherwise debugCounters stays null.
        TRACE_TAINTING = initTracing();
        TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
        DEBUG_TAINTING = TRACE_TAINTING || TEST_TAINTING || testTaintData;
        resetState();
    }

    public static boolean isDebuggingEnabled() {
        return DEBUG_TAINTING;
    }

    /**
     * Tracing is enabled only when the flag has values and at least one of them enables it in
     * configure. If tracing is turned on while the TAINTDATA self-test is enabled, a self-test
     * failure is reported.
     */
    private static boolean initTracing() {
        final String[] commands = Flag.getArrayValue("com.obnonex.TraceMemoryTainting");
        if(commands.length > 0) {
            final boolean enabled = configure(commands);
            if(enabled) {
                BuiltInSelfTest.TAINTDATA.failIfEnabled("com.obnonex.TraceMemoryTainting should not be enabled.");
                ConsoleLogger.getInstance().warning(
                        TRACE_MEMORY_TAINTING_FLAG,
                        "memory tracing enabled for command=" + Flag.getValue("com.obnonex.TraceMemoryTainting"));

                return true;
            }
        }

        return false;
    }

    /**
     * Handles every command in order and ignores commands it does not recognise. "file=NAME" opens
     * the trace file, "true" (any case) turns tracing on, and "?TEXT" turns tracing on and adds
     * TEXT as a search string. For example, {"file=trace.log", "?key"} sends traces to trace.log
     * and prints a stack trace whenever a traced sequence contains "key". A later "file=" replaces
     * TRACE_FILE and registers one more flush hook.
     */
    private static boolean configure(final String[] cmds) {
        boolean tracingEnabled = false;
        ArrayList<String> searchCommands = null;

        for(final String cmd : cmds) {
            if(cmd.startsWith("file=")) {
                final String file = cmd.substring("file=".length(), cmd.length());
                try {
                    // The stream is buffered, so it needs the flush hook registered next.
                    // FileOutputStream truncates any existing file with this name.
                    TaintDebugger.TRACE_FILE = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
                    Runtime.getRuntime().addShutdownHook(new Thread(new FlushBufferHook()));
                    tracingEnabled = true;
                } catch(final FileNotFoundException failed) {
                    ConsoleLogger.getInstance().warning(TRACE_MEMORY_TAINTING_FLAG,
                            "error creating file '" + file + "'");
                }
            } else if(cmd.equalsIgnoreCase("true")) {
                tracingEnabled = true;
            } else if(cmd.startsWith("?")) {
                tracingEnabled = true;
                if(searchCommands == null) {
                    searchCommands = new ArrayList<String>();
                }
                searchCommands.add(cmd.substring(1, cmd.length()));
            }
        }

        if(searchCommands != null) {
            TaintDebugger.TRACE_SEARCH_COMMANDS = searchCommands.toArray(new String[searchCommands.size()]);
        }

        return tracingEnabled;
    }

    /**
     * Runs at JVM shutdown so that buffered trace lines reach the file. It reads TRACE_FILE at run
     * time, so it flushes whichever stream was assigned last.
     */
    private static final class FlushBufferHook implements Runnable {
        @Override
        public void run() {
            if(TaintDebugger.TRACE_FILE != null) {
                TaintDebugger.TRACE_FILE.flush();
            }
        }
    }

    /**
     * Reports a self-test failure when a comparison helper is reached while the TAINTING self-test
     * is off.
     */
    private static void checkTestingIsEnabled() {
        if(!TEST_TAINTING) {
            BuiltInSelfTest.TAINTING.fail("This must not be called when BIST.TAINTING is not enabled");
        }
    }

    /**
     * Returns true only when this call opened the section. A nested call on the same thread
     * returns false, so only the outermost caller's stopTracing clears the flag.
     */
    static boolean startTracing() {
        final Boolean isTracing = IS_CURRENT_THREAD_TRACING.get();
        if(isTracing == Boolean.TRUE) {
            return false;
        } else {
            IS_CURRENT_THREAD_TRACING.set(Boolean.TRUE);
            return true;
        }
    }

    /**
     * Must receive the value that the paired startTracing returned. When it gets false, it leaves
     * the outer section open.
     */
    static void stopTracing(final boolean started) {
        if(started) {
            final Boolean isTracing = IS_CURRENT_THREAD_TRACING.get();
            if(isTracing == Boolean.TRUE) {
                IS_CURRENT_THREAD_TRACING.remove();
            } else {
                // Marks the thread as tracing again before reporting the unpaired call. The JVM is
                // then halted at once, and halt does not run shutdown hooks, so the trace file
                // buffer is not flushed.
                startTracing();
                BuiltInSelfTest.TAINTING.fail("unpaired start/stop for tracing");
                Runtime.getRuntime().halt(1);
            }
        }
    }

    /**
     * Two nulls count as equal. A single null or a length difference fails. Otherwise the
     * characters are compared one by one, and the first difference fails and returns, so each pair
     * is reported at most once. For example, "abc" against "abd" fails at index 2.
     */
    private static void testEqualsCommon(final CharSequence untainted, final CharSequence tainted) {
        checkTestingIsEnabled();
        if(untainted == null && tainted == null) {
            return;
        }
        // untainted.length() is evaluated only when both arguments are non-null, because the first
        // two clauses already match every null case.
        if((untainted == null && tainted != null)
                || (untainted != null && tainted == null)
                || (untainted.length() != tainted.length())) {
            failedTestEquals(untainted, tainted);
            return;
        }

        for(int i = 0; i < untainted.length(); i++) {
            if(untainted.charAt(i) != tainted.charAt(i)) {
                failedTestEquals(untainted, tainted);
                return;
            }
        }
    }

    /**
     * Its ordinals index the outer dimension of debugCounters.
     */
    private static enum DebugCounter {
        HIT, MISS
    }

    /**
     * Checks that newValue begins with every element of oldValue. It also checks that the last two
     * chars of each array are equal. For example, with old length 5 and new length 8, old[3] and
     * old[4] are compared with new[6] and new[7]. Arrays shorter than two chars skip that second
     * check.
     */
    static void testExpansion(final char[] oldValue, final char[] newValue) {
        final boolean started = startTracing();
        try {
            if(oldValue.length > newValue.length) {
                BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
            }
            for(int i = 0; i < oldValue.length; i++) {
                if(oldValue[i] != newValue[i]) {
                    BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
                }
            }
            if(oldValue.length >= 2) { // the trailing elements hold the taint pointer
                if(oldValue[oldValue.length - 2] != newValue[newValue.length - 2]
                        || oldValue[oldValue.length - 1] != newValue[newValue.length - 1]) {
                    BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
                }
            }
        } finally {
            stopTracing(started);
        }
    }

    /**
     * Byte version of the check above. Here the trailing pointer takes four elements, so with old
     * length 6 and new length 10, old[2..5] is compared with new[6..9].
     */
    static void testExpansion(final byte[] oldValue, final byte[] newValue) {
        final boolean started = startTracing();
        try {
            if(oldValue.length > newValue.length) {
                BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
            }
            for(int i = 0; i < oldValue.length; i++) {
                if(oldValue[i] != newValue[i]) {
                    BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
                }
            }
            if(oldValue.length >= 4) { // the trailing elements hold the taint pointer
                if(oldValue[oldValue.length - 4] != newValue[newValue.length - 4]
                        || oldValue[oldValue.length - 3] != newValue[newValue.length - 3]
                        || oldValue[oldValue.length - 2] != newValue[newValue.length - 2]
                        || oldValue[oldValue.length - 1] != newValue[newValue.length - 1]) {
                    BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
                }
            }
        } finally {
            stopTracing(started);
        }
    }

    /**
     * Builds the message in memory with the tainted value printed first, then hands the whole text
     * to a single fail call.
     */
    private static void failedTestEquals(final CharSequence untainted, final CharSequence tainted) {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final PrintStream ps = new PrintStream(bout);

        ps.print("CharSequence '");
        printManually(ps, tainted);
        ps.print("' does not equal CharSequence '");
        printManually(ps, untainted);
        ps.print("'");
        ps.println();

        ps.flush();

        BuiltInSelfTest.TAINTING.fail(new String(bout.toByteArray()));
    }

    /**
     * Writes characters one at a time through charAt, and writes the literal text "null" for a
     * missing value.
     */
    private static void printManually(final PrintStream ps, final CharSequence value) {
        if(value == null) {
            ps.print("null");
        } else {
            for(int i = 0; i < value.length(); i++) {
                ps.print(value.charAt(i));
            }
        }
    }


    /**
     * Reports the failure and returns an AssertionError that the caller is expected to throw.
     */
    public static AssertionError testFailed(Throwable failed) {
        final boolean started = startTracing();
        try {
            BuiltInSelfTest.TAINTING.fail(failed);
            return new AssertionError("test failed");
        } finally {
            stopTracing(started);
        }
    }

    /**
     * Unlike the Throwable overload, this one throws the AssertionError itself after reporting, so
     * it never returns normally.
     */
    public static AssertionError testFailed(String message) {
        final boolean started = startTracing();
        try {
            BuiltInSelfTest.TAINTING.fail(message);
            throw new AssertionError("test failed");
        } finally {
            stopTracing(started);
        }
    }

    /**
     * Each testEquals overload wraps the same comparison in a tracing section. The overloads
     * differ only in the static argument types.
     */
    public static void testEquals(String hostString, String taintedString) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostString, taintedString);
        } finally {
            stopTracing(started);
        }
    }

    public static void testEquals(CharSequence hostSequence, CharSequence taintedSequence) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostSequence, taintedSequence);
        } finally {
            stopTracing(started);
        }
    }

    /**
     * When the lengths differ, the two lengths are reported as decimal strings. A host array of
     * length 2 against a tainted array of length 3 reports "'3' does not equal '2'". When the
     * lengths match, every pair is compared, so several mismatching elements each produce their
     * own failure.
     */
    public static void testEquals(String[] hostStrings, String[] taintedStrings) {
        final boolean started = startTracing();
        try {
            checkTestingIsEnabled();
            if (hostStrings == null && taintedStrings == null) {
                return;
            }
            if (hostStrings == null || taintedStrings == null || hostStrings.length != taintedStrings.length) {
                failedTestEquals(hostStrings == null ? null : Integer.toString(hostStrings.length),
                        taintedStrings == null ? null : Integer.toString(taintedStrings.length));
                return;
            }

            for (int i = 0; i < hostStrings.length; i++) {
                testEqualsCommon(hostStrings[i], taintedStrings[i]);
            }
        } finally {
            stopTracing(started);
        }
    }

    public static void testEquals(StringBuffer hostBuffer, StringBuffer taintedBuffer) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostBuffer, taintedBuffer);
        } finally {
            stopTracing(started);
        }
    }

    public static void testEquals(StringBuilder hostBuilder, StringBuilder taintedBuilder) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostBuilder, taintedBuilder);
        } finally {
            stopTracing(started);
        }
    }

    /**
     * Mixed types compare only the characters, so a StringBuffer holding "ab" equals the String
     * "ab".
     */
    public static void testEquals(StringBuffer hostBuffer, String taintedString) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostBuffer, taintedString);
        } finally {
            stopTracing(started);
        }
    }

    public static void testEquals(StringBuilder hostBuilder, String taintedString) {
        final boolean started = startTracing();
        try {
            testEqualsCommon(hostBuilder, taintedString);
        } finally {
            stopTracing(started);
        }
    }

    /**
     * Does nothing unless tracing is on. It locks the target stream so that a multi-line report,
     * or the System.out prefix and its line, are not interleaved with output from other threads.
     */
    private static void writeTrace(final String string) {
        if(TRACE_TAINTING) {
            if(TRACE_FILE != null) {
                synchronized(TRACE_FILE) {
                    TRACE_FILE.println(string);
                }
            } else {
                synchronized(System.out) {
                    System.out.print("Valvirel debug (TraceMemoryTainting): ");
                    System.out.println(string);
                }
            }
        }
    }

    /**
     * One builder per thread, cleared and reused for each report by acquireTraceBuilder.
     */
    private static final ThreadLocal<StringBuilder> TRACE_BUFFERS = new ThreadLocal<StringBuilder>();
    /**
     * Indexed as [DebugCounter ordinal][DataType ordinal]. It is null when tracing is off, and the
     * whole array is replaced when the counters are reinitialised.
     */
    private static AtomicLongArray[] debugCounters;

    /**
     * Runs once from the static initialiser and may run again later. Every call clears the
     * counters before deciding whether to rebuild them.
     */
    static final void resetState() {
        final boolean started = startTracing();
        try {
            debugCounters = null;
            if(TRACE_TAINTING) {
                initCounters();
            }
        } finally {
            stopTracing(started);
        }
    }

    /**
     * Synchronized on the class so that concurrent resets build only one consistent pair of
     * counter arrays.
     */
    private static synchronized void initCounters() {
        final boolean reinit = debugCounters != null;

        debugCounters = new AtomicLongArray[DebugCounter.values().length];
        final int dataTypeLength = DataType.values().length;

        debugCounters[DebugCounter.HIT.ordinal()] = new AtomicLongArray(dataTypeLength);
        debugCounters[DebugCounter.MISS.ordinal()] = new AtomicLongArray(dataTypeLength);
        if(reinit) {
            ConsoleLogger.getInstance().debug(TRACE_MEMORY_TAINTING_FLAG,
                    "Re-Initialised Memory-Tainting profiling counters");
        } else {
            ConsoleLogger.getInstance().debug(TRACE_MEMORY_TAINTING_FLAG,
                    "Initialised Memory-Tainting profiling counters");
        }
    }

    /**
     * Reinitialises only when the array the caller saw overflow is still the current one. If
     * another thread has already replaced it, the newer array is returned, so concurrent overflows
     * cause a single reset.
     */
    private static synchronized AtomicLongArray resetCounters(AtomicLongArray prevCounter, DebugCounter debugCounter) {
        AtomicLongArray newCounter = debugCounters[debugCounter.ordinal()];
        if(newCounter == prevCounter) {
            initCounters();
            newCounter = debugCounters[debugCounter.ordinal()];
        }
        return newCounter;
    }

    /**
     * A non-null taint array counts as a hit for its data type, and a null array counts as a miss.
     */
    static void updateIsTaintedStats(final DataType type, final TaintData[] data) {
        final DebugCounter debugCounter = data != null ? DebugCounter.HIT : DebugCounter.MISS;
        AtomicLongArray counter = debugCounters[debugCounter.ordinal()];
        if(counter != null) {
            long current = counter.incrementAndGet(type.ordinal());
            // incrementAndGet wraps from Long.MAX_VALUE to a negative value. A negative result
            // therefore marks an overflow, and the increment is retried on fresh counters.
            while(current < 0) {
                // reset the debug counter if it overflowed
                counter = resetCounters(counter, debugCounter);
                current = counter.incrementAndGet(type.ordinal());
            }
        }
    }

    /**
     * Returns this thread's builder, now empty. Its contents must be used before the same thread
     * calls this again.
     */
    private static StringBuilder acquireTraceBuilder() {
        StringBuilder buffer = TRACE_BUFFERS.get();
        if(buffer == null) {
            buffer = new StringBuilder(MIN_TRACE_BUFFER_LENGTH);
            TRACE_BUFFERS.set(buffer);
        }
        buffer.setLength(0);
        return buffer;
    }

    /**
     * Returns without output when tracing is off, when there is no taint data, or when either the
     * sequence or the taint array is empty. The report has a timestamp, the quoted sequence, a
     * marker line, a stats line and one line for each run of taint data.
     */
    static void traceUpdate(final CharSequence taintedString, final TaintData[] taintData) {
        final boolean started = startTracing();
        try {
            if(!TRACE_TAINTING || taintData == null) {
                return;
            }
            final int stringLength = taintedString.length();
            final int taintLength = taintData.length;

            if(stringLength == 0 || taintLength == 0) {
                return;
            }

            final StringBuilder buffer = acquireTraceBuilder();

            // The lock is needed because the same formatter is shared across threads.
            synchronized(TIMESTAMP_FORMAT) {
                buffer.append(TIMESTAMP_FORMAT.format(new Date())).append('\n');
            }
            buffer.append("UPDATED \"").append(taintedString).append('"');
            buffer.append(LINE_SEPARATOR);

            // Nine spaces match the nine characters of the prefix `UPDATED "`, so each marker and
            // source line starts under the first character of the sequence.
            final int paddingBefore = 9;

            appendCharInfo(taintedString, taintData, paddingBefore, buffer);
            buffer.append(LINE_SEPARATOR);
            appendCharStatsImpl(taintedString, paddingBefore, buffer, taintData);
            buffer.append(LINE_SEPARATOR);
            // Every call writes one run and returns the index where the next run begins, or -1
            // after the last run.
            int sourceIndex = 0;
            do {
                sourceIndex = appendCharSources(sourceIndex, taintedString, taintData, paddingBefore, buffer);
                buffer.append(LINE_SEPARATOR);
            } while(sourceIndex >= 0);
            writeTrace(buffer.toString());
            // Only the first matching search string prints a stack trace, which shows who updated
            // the sequence. The return still passes through the finally block, so the section is
            // closed.
            if(TaintDebugger.TRACE_SEARCH_COMMANDS != null) {
                final String asString = taintedString.toString();
                for(final String cmd : TaintDebugger.TRACE_SEARCH_COMMANDS) {
                    if(asString.contains(cmd)) {
                        new TraceCommand(cmd).printStackTrace(TRACE_FILE != null ? TRACE_FILE : System.out);
                        return;
                    }
                }
            }
        } finally {
            stopTracing(started);
        }
    }

    private static void appendPadding(final int paddingCount, final StringBuilder buffer) {
        for(int i = 0; i < paddingCount; i++) {
            buffer.append(' ');
        }
    }

    /**
     * Writes one marker for each character and skips NUL characters. '^' marks an index with taint
     * data, '-' an index inside the taint array with no data, and '_' an index past the end of the
     * array. For example, "abc" with {T, null} produces "^-_".
     */
    private static void appendCharInfo(final CharSequence string,
                                       final TaintData taintData[],
                                       final int paddingBefore,
                                       final StringBuilder buffer) {
        final int length = string.length();
        buffer.ensureCapacity(length + paddingBefore);
        appendPadding(paddingBefore, buffer);
        final int taintLength = taintData != null ? taintData.length : 0;

        for(int i = 0; i < length; i++) {
            if(string.charAt(i) != 0) {
                char taintChar = '_';
                if(i < taintLength) {
                    taintChar = '-';
                    final TaintData td = taintData[i];
                    if(td != null) {
                        taintChar = '^';
                    }
                }
                buffer.append(taintChar);
            }
        }
    }

    /**
     * Builders and buffers report their real capacity, and other types report their length. The
     * taint array length follows a slash, then the hit/miss counts for the data type. A sequence
     * whose type is not recognised shows "unsupported".
     */
    private static void appendCharStatsImpl(CharSequence text,
                                            int paddingBefore,
                                            StringBuilder buffer,
                                            TaintData[] data) {
        appendPadding(paddingBefore, buffer);
        final int length = text.length();
        buffer.append("STATS:\t");

        int capacity = length;
        final DataType dataType = DataType.getType(text);
        if(dataType != null) {
            switch(dataType) {
                case STRINGBUILDER:
                    capacity = ((StringBuilder) text).capacity();
                    break;
                case STRINGBUFFER:
                    capacity = ((StringBuffer) text).capacity();
                    break;
            }
        }
        buffer.append(dataType).append(", capacity: ").append(capacity);
        if(data != null) {
            buffer.append('/').append(data.length);
        }
        buffer.append(", traces hit/miss: ");
        if(dataType != null) {
            // The counters exist here because traceUpdate returns early unless tracing is on, and
            // tracing being on makes resetState create them.
            buffer.append(debugCounters[DebugCounter.HIT.ordinal()].get(dataType.ordinal()))
                    .append('/')
                    .append(debugCounters[DebugCounter.MISS.ordinal()].get(dataType.ordinal()));
        } else {
            buffer.append("unsupported");
        }
    }

    /**
     * Looks for the first run of identical non-null taint data starting at startOffset and writes
     * it, comparing by reference. For example, {A, A, null, B} gives "0-1 A" and returns 2. The
     * next call then skips the null, writes "3-3 B" and returns -1.
     */
    private static int appendCharSources(int startOffset,
                                         CharSequence string,
                                         TaintData[] taintData,
                                         int paddingBefore,
                                         StringBuilder buffer) {
        if(taintData == null) {
            return -1;
        }

        int startIndex = 0;
        TaintData lastData = null;
        for(int i = startOffset; i < taintData.length; i++) {
            final TaintData nextData = taintData[i];
            if(nextData != lastData) {
                if(lastData != null) {
                    appendCharSource(buffer, startIndex, i - 1, lastData, paddingBefore);
                    // Returns the index where the data changed, so the next call can start a new
                    // run there.
                    return i;
                } else {
                    startIndex = i;
                    lastData = nextData;
                }
            }
        }

        if(lastData != null) {
            appendCharSource(buffer, startIndex, taintData.length - 1, lastData, paddingBefore);
        }
        return -1;
    }

    /**
     * Writes one source line, where startIndex and endIndex are both inclusive character
     * positions.
     */
    private static void appendCharSource(StringBuilder buffer,
                                         int startIndex,
                                         int endIndex,
                                         TaintData taintData,
                                         int paddingBefore) {
        appendPadding(paddingBefore, buffer);
        buffer.append(startIndex).append('-').append(endIndex);
        buffer.append(" \t").append(taintData.toString());
    }

    /**
     * A Throwable used only to capture and print the current call stack. Because its toString
     * returns "TRACE", the first printed line is "TRACE" and the frames follow.
     */
    private static final class TraceCommand extends Throwable {
        private final String command;

        private TraceCommand(String cmd) {
            this.command = cmd;
        }

        @Override
        public void printStackTrace(PrintStream stream) {
            super.printStackTrace(stream);
        }

        @Override
        public String toString() {
            return "TRACE";
        }
    }

    /* package */
    static String toString(final TaintData data) {
        // Reads the source inside a tracing section, like the other entry points. When a section
        // is already open on this thread, startTracing returns false and the flag is left for the
        // outer section to clear.
        final boolean started = startTracing();
        try {
            return data.source.toString();
        } finally {
            stopTracing(started);
        }
    }
}
