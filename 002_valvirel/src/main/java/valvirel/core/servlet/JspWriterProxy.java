/*
 * Wraps a JSP writer so that text written through it passes the inherited verifier before it
 * reaches the real writer, through the given accessor objects. Each write or print method checks
 * its text, and only forwards the call if checkResult reports it allowed; denied output throws
 * instead. Flush, buffer queries and body-content calls are passed straight through. The extra
 * interfaces to proxy are found by name from the writer's class and kept in a small shared cache.
 * close turns verification off before closing, and clear re-initializes the verifier after the
 * wrapped buffer is discarded.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.util.Arrays;

import valvirel.core.access.ByteBufferAccess;
import valvirel.core.access.ByteWriterAccess;
import valvirel.core.access.JspCommonExtraWriterAccess;
import valvirel.core.accessors.BodyContentAccessor;
import valvirel.core.accessors.JspWriterAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.cache.LRUCache;
import valvirel.core.cache.Pair;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xss.XssBackend;

/*
 * This class wraps jsp writers, additionally proxying the
 * weblogic.servlet.jsp.ByteWriter and com.evermind.server.http.JspCommonExtraWriter
 * interfaces when the wrapped writer implements them.
 */
public final class JspWriterProxy extends ServletOutputVerifier {

    /**
     * Handed to the superclass as the separator text, and checked by newLine and the println
     * overloads; "\n" is the fallback when the system property is unset.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    //Need to keep previous jsp writer resolutions to prevent from unnecessary scanning of jw.getClass().getInterfaces()
    private static final LRUCache PREV_JSP_WRITERS = new LRUCache(8);

    //Original jsp writer object
    private final Object jw;

    /**
     * Used only by clearBody, getEnclosingWriter, getReader, getString and writeOut, each of which
     * forwards to jw.
     */
    private final BodyContentAccessor bodyContentAccess;

    /**
     * Carries every JspWriter call (write, print, println, append, flush, clear, close and
     * queries) to jw.
     */
    private final JspWriterAccessor jspWriterAccess;

    /**
     * Looks up the writer's class in the shared 8-entry LRU cache and scans its interfaces only on
     * a miss, storing the outcome for later writers of the same class.
     */
    private static String[] getProxyInterfaces(Object writer) {
        final Class writerClass = writer.getClass();

        // A non-null pair means the class was scanned before, so its stored array is returned
        // without a new scan.
        Pair prev = PREV_JSP_WRITERS.lookupPair(writerClass);
        if (prev != null)
            return (String[]) prev.valueRef;

        String[] ifaces = detectProxyInterfaces(writerClass);

        PREV_JSP_WRITERS.insert(writerClass, ifaces);

        return ifaces;
    }

    /**
     * Collects the names of the two extra writer interfaces that the class declares directly,
     * since getInterfaces does not report interfaces inherited through superclasses. The result is
     * null when neither matches. The array starts at length 1 and doubles when full; for example,
     * with both matching, the first gives a length-1 array and the second grows it to length 2, so
     * kept is 2 and no trim is needed.
     */
    private static String[] detectProxyInterfaces(Class writerClass) {
        int kept = 0;
        String[] proxyFaces = null;

        Class[] ifaces = writerClass.getInterfaces();

        for (Class next : ifaces) {
            final String className = next.getName();

            // Matching is by fully qualified name, so neither interface has to be loadable by this
            // class.
            if (isWebLogicByteWriter(className) || isJspCommonExtraWriter(className)) {
                if (proxyFaces == null)
                    proxyFaces = new String[1];
                else if (proxyFaces.length == kept)
                    proxyFaces = Arrays.copyOf(proxyFaces, kept * 2);

                proxyFaces[kept++] = className;
            }
        }

        // Shrinks the array to exactly the matched names, so the superclass receives no trailing
        // null slots.
        if (proxyFaces != null && kept < proxyFaces.length)
            proxyFaces = Arrays.copyOf(proxyFaces, kept);

        return proxyFaces;
    }

    private static boolean isWebLogicByteWriter(String className) {
        return className.equals("weblogic.servlet.jsp.ByteWriter");
    }

    private static boolean isJspCommonExtraWriter(String className) {
        return className.equals("com.evermind.server.http.JspCommonExtraWriter");
    }

    JspWriterProxy(boolean isDebug, String contentType, Object writer, XssBackend xssBackend, HttpRuleService httpRuleService, TaintingService taintingService,
                   boolean bufferlessLexing, ReloadableValue<String> byteEncodingCharset, ReloadableValue<Boolean> disableByteLexing, ReloadableValue<Boolean> disableNonASCIILexing,
                   BodyContentAccessor bodyContentAccess, JspWriterAccessor jspWriterAccess, String proxySuperClass, StringDataWrapperFactory stringDataWrapperFactory) {
        // getProxyInterfaces runs before the superclass constructor, so the interface list for
        // this writer's class is resolved, or read from the cache, during construction.
        super(isDebug, contentType, writer, proxySuperClass, getProxyInterfaces(writer), LINE_SEPARATOR, xssBackend, httpRuleService, taintingService, bufferlessLexing, byteEncodingCharset,
                disableByteLexing, disableNonASCIILexing, stringDataWrapperFactory);

        // The same object that the superclass received as its writer; every forwarded call targets
        // it.
        this.jw = writer;
        this.bodyContentAccess = bodyContentAccess;
        this.jspWriterAccess = jspWriterAccess;
    }

    @Override
    public Object getServletOutput() {
        // Returns the wrapped writer itself, not this proxy.
        return jw;
    }

    @Override
    protected CheckedResult checkResult(Result result, boolean newLine) {
        CheckedResult checkedResult = super.checkResult(result, newLine);

        // Denied output aborts the write with an IOException
        if (checkedResult.isDenied())
            UnsafeUtils.throwException(new IOException());

        // Reached only for results that were not denied; the callers then forward the write only
        // if isAllowed holds.
        return checkedResult;
    }

    @Override
    protected void closeWriterOrStream() {
        // Failures while closing are logged at debug level and swallowed, so this method never
        // lets an exception out.
        try {
            jspWriterAccess.close(jw);
        } catch (Exception e) {
            VMLog.debug(LogCategory.HTTP, e);
        }
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public boolean isAutoFlush() {
        return jspWriterAccess.isAutoFlush(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public int getBufferSize() {
        return jspWriterAccess.getBufferSize(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void write(int i) throws IOException {
        // The cast keeps only the low 16 bits, so for i = 0x10041 the verifier sees 'A' (0x41),
        // while the full int is forwarded to the writer.
        if (verify((char) i))
            jspWriterAccess.write(jw, i);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void write(char[] cbuf) throws IOException {
        if (verify(cbuf))
            jspWriterAccess.write(jw, cbuf);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (verify(cbuf, off, len))
            jspWriterAccess.write(jw, cbuf, off, len);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void write(String str) throws IOException {
        if (verify(str))
            jspWriterAccess.write(jw, str);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void write(String str, int off, int len) throws IOException {
        if (verify(str, off, len))
            jspWriterAccess.write(jw, str, off, len);
    }

    /**
     * One method serves every listed descriptor, covering the Appendable, Writer and both
     * JspWriter return types, so the same code answers whichever signature the caller was linked
     * against.
     */
    @SuppressWarnings("unused")
    @ObjectProxyMethod({
            "append(Ljava/lang/CharSequence;)Ljakarta/servlet/jsp/JspWriter;",
            "append(Ljava/lang/CharSequence;)Ljava/io/Writer;",
            "append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;",
            "append(Ljava/lang/CharSequence;)Ljavax/servlet/jsp/JspWriter;"
    })
    public Object append(CharSequence csq) throws IOException {
        // String.valueOf turns a null csq into "null", so the verifier checks those four
        // characters while the original null is forwarded.
        if (verify(String.valueOf(csq)))
            jspWriterAccess.append(jw, csq);

        // The append methods return getImpl() rather than the wrapped writer's result, so chained
        // appends keep going through the proxy.
        return getImpl();
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod({
            "append(Ljava/lang/CharSequence;II)Ljakarta/servlet/jsp/JspWriter;",
            "append(Ljava/lang/CharSequence;II)Ljava/io/Writer;",
            "append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;",
            "append(Ljava/lang/CharSequence;II)Ljavax/servlet/jsp/JspWriter;"
    })
    public Object append(CharSequence csq, int start, int end) throws IOException {
        // start and end are passed as given, using the CharSequence convention of an end index
        // rather than a length.
        if (verify(csq, start, end))
            jspWriterAccess.append(jw, csq, start, end);

        return getImpl();
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod({
            "append(C)Ljakarta/servlet/jsp/JspWriter;",
            "append(C)Ljava/io/Writer;",
            "append(C)Ljava/lang/Appendable;",
            "append(C)Ljavax/servlet/jsp/JspWriter;"
    })
    public Object append(char c) throws IOException {
        if (verify(c))
            jspWriterAccess.append(jw, c);

        return getImpl();
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void flush() throws IOException {
        jspWriterAccess.flush(jw);
    }

    // Verification is disabled before the original writer is closed
    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void close() throws IOException {
        verifier.disableVerification();
        jspWriterAccess.close(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void clear() throws IOException {
        // The wrapped buffer is cleared first, and the verifier is then re-initialized so that
        // checking starts over with the output written after the clear.
        jspWriterAccess.clear(jw);
        verifier.init();
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void clearBuffer() throws IOException {
        jspWriterAccess.clearBuffer(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public int getRemaining() {
        return jspWriterAccess.getRemaining(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void newLine() throws IOException {
        // The text checked is the configured line separator, not what the wrapped writer will
        // actually emit.
        if (verifyLineSeparator())
            jspWriterAccess.newLine(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void print(boolean b) throws IOException {
        // Primitive prints are checked as their String.valueOf text, for example true as "true"
        // and 42 as "42", which is the text that print produces.
        if (verify(String.valueOf(b)))
            jspWriterAccess.print(jw, b);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void print(char c) throws IOException {
        if (verify(c))
            jspWriterAccess.print(jw, c);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void print(int i) throws IOException {
        if (verify(String.valueOf(i)))
            jspWriterAccess.print(jw, i);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void print(long l) throws IOException {
        if (verify(String.valueOf(l)))
            jspWriterAccess.print(jw, l);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void print(float f) throws IOException {
        if (verify(String.valueOf(f)))
            jspWriterAccess.print(jw, f);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void print(double d) throws IOException {
        if (verify(String.valueOf(d)))
            jspWriterAccess.print(jw, d);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void print(char[] c) throws IOException {
        if (verify(c))
            jspWriterAccess.print(jw, c);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void print(String str) throws IOException {
        // A null String is checked as "null", which matches what JspWriter.print writes for null.
        if (verify(String.valueOf(str)))
            jspWriterAccess.print(jw, str);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void print(Object obj) throws IOException {
        if (verify(String.valueOf(obj)))
            jspWriterAccess.print(jw, obj);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void println() throws IOException {
        if (verifyLineSeparator())
            jspWriterAccess.println(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void println(boolean b) throws IOException {
        // Each println variant checks its value through verifyln, which passes the verifier result
        // to the inherited verifyln(Result) overload, where the line-ending case is handled.
        if (verifyln(String.valueOf(b)))
            jspWriterAccess.println(jw, b);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void println(char c) throws IOException {
        if (verifyln(c))
            jspWriterAccess.println(jw, c);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void println(int i) throws IOException {
        if (verifyln(String.valueOf(i)))
            jspWriterAccess.println(jw, i);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void println(long l) throws IOException {
        if (verifyln(String.valueOf(l)))
            jspWriterAccess.println(jw, l);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void println(float f) throws IOException {
        if (verifyln(String.valueOf(f)))
            jspWriterAccess.println(jw, f);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void println(double d) throws IOException {
        if (verifyln(String.valueOf(d)))
            jspWriterAccess.println(jw, d);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void println(char[] c) throws IOException {
        if (verifyln(c))
            jspWriterAccess.println(jw, c);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void println(String str) throws IOException {
        if (verifyln(String.valueOf(str)))
            jspWriterAccess.println(jw, str);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void println(Object obj) throws IOException {
        if (verifyln(String.valueOf(obj)))
            jspWriterAccess.println(jw, obj);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void write(byte[] bytes) throws IOException {
        // The byte-array write belongs to one of the extra interfaces, so it is forwarded through
        // JspCommonExtraWriterAccess rather than jspWriterAccess.
        if (verify(bytes))
            JspCommonExtraWriterAccess.get().write(jw, bytes);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void write(byte[] asBytes, String asString) throws IOException {
        // When the string form is present it is the one checked. The bytes are checked only when
        // there is no string, and a call with both null is forwarded without any check.
        if (asString != null) {
            if (verify(asString))
                ByteWriterAccess.get().write(jw, asBytes, asString);
        } else if (asBytes != null) {
            if (verify(asBytes, 0, asBytes.length))
                ByteWriterAccess.get().write(jw, asBytes, asString);
        } else
            ByteWriterAccess.get().write(jw, asBytes, asString);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void write(Object asBuffer, String asString) throws IOException {
        // Same order of preference as the byte-array overload: the string is checked first, then
        // the buffer, and a call with both null goes through unchecked.
        if (asString != null) {
            if (verify(asString))
                ByteWriterAccess.get().write(jw, asBuffer, asString);
        } else if (asBuffer != null) {
            int off = 0; // the copy of a buffer without an array starts at its position
            final int len = ByteBufferAccess.get().remaining(asBuffer);

            final byte[] bytes;
            // An array-backed buffer is checked in place. The start is position plus arrayOffset,
            // so with position 3 and arrayOffset 10 the check covers bytes 13 to 13 plus
            // remaining.
            if (ByteBufferAccess.get().hasArray(asBuffer)) {
                bytes = (byte[]) ByteBufferAccess.get().array(asBuffer);
                off = ByteBufferAccess.get().position(asBuffer) + ByteBufferAccess.get().arrayOffset(asBuffer);
            } else {
                final int position = ByteBufferAccess.get().position(asBuffer);
                bytes = new byte[len];
                // The bulk get advances the buffer's position, so it is restored afterwards,
                // leaving the wrapped writer to see the same remaining bytes.
                ByteBufferAccess.get().get(asBuffer, bytes);
                ByteBufferAccess.get().position(asBuffer, position);
            }

            // The buffer object itself is forwarded, not the copy; the copy exists only so the
            // verifier can read the bytes.
            if (verify(bytes, off, len))
                ByteWriterAccess.get().write(jw, asBuffer, asString);
        } else
            ByteWriterAccess.get().write(jw, asBuffer, asString);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void setInitCharacterEncoding(String encoding, boolean isDefault) {
        // Forwarded without any check, since no output is written.
        ByteWriterAccess.get().setInitCharacterEncoding(jw, encoding, isDefault);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void clearBody() {
        // The body-content calls below carry no output text and are forwarded without
        // verification.
        bodyContentAccess.clearBody(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod({
            "getEnclosingWriter()Ljakarta/servlet/jsp/JspWriter;",
            "getEnclosingWriter()Ljavax/servlet/jsp/JspWriter;"
    })
    public Object getEnclosingWriter() {
        return bodyContentAccess.getEnclosingWriter(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public Object getReader() {
        return bodyContentAccess.getReader(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public String getString() {
        return bodyContentAccess.getString(jw);
    }

    @SuppressWarnings("unused")
    @ObjectProxyMethod
    public void writeOut(Object out) {
        bodyContentAccess.writeOut(jw, out);
    }

    /**
     * Each of these helpers runs the verifier on the text, passes the result to checkResult with
     * newLine set to false, and reports whether the write may go ahead.
     */
    private boolean verify(char c) throws IOException {
        return checkResult(verifier.verify(c), false).isAllowed();
    }

    private boolean verify(String str) throws IOException {
        return checkResult(verifier.verify(str), false).isAllowed();
    }

    private boolean verify(String str, int offset, int len) throws IOException {
        return checkResult(verifier.verify(str, offset, len), false).isAllowed();
    }

    private boolean verify(CharSequence c, int start, int end) throws IOException {
        return checkResult(verifier.verify(c, start, end), false).isAllowed();
    }

    private boolean verify(char[] c, int start, int end) throws IOException {
        return checkResult(verifier.verify(c, start, end), false).isAllowed();
    }

    private boolean verify(char[] c) throws IOException {
        return checkResult(verifier.verify(c), false).isAllowed();
    }

    private boolean verify(byte[] b, int start, int end) throws IOException {
        return checkResult(verifier.verify(b, start, end), false).isAllowed();
    }

    private boolean verify(byte[] b) throws IOException {
        return checkResult(verifier.verify(b), false).isAllowed();
    }

    @Override
    protected boolean verifyLineSeparator() {
        // lineSeparator is the inherited value that the constructor set from LINE_SEPARATOR.
        return checkResult(verifier.verify(lineSeparator), false).isAllowed();
    }

    /**
     * These overloads differ from verify only in sending the verifier result to the inherited
     * verifyln(Result) instead of checkResult with newLine false.
     */
    private boolean verifyln(String str) throws IOException {
        return verifyln(verifier.verify(str));
    }

    private boolean verifyln(char c) throws IOException {
        return verifyln(verifier.verify(c));
    }

    private boolean verifyln(char[] c) throws IOException {
        return verifyln(verifier.verify(c));
    }

    /**
     * Called by the superclass to write text straight to the wrapped writer, without calling
     * verify. Because this override declares no checked exception, an IOException is rethrown
     * through UnsafeUtils.throwException.
     */
    @Override
    protected void writeString(String str) {
        try {
            jspWriterAccess.write(jw, str);
        } catch (IOException e) {
            UnsafeUtils.throwException(e);
        }
    }
}
