/*
 * Stands in for a Reader in the same way the input stream proxy does for streams. Each call is
 * forwarded to the wrapped object through a method handle bound by JVM descriptor, and read
 * results pass through a per-proxy StreamReaderSecurityHandler. Of the reads, only the single-char
 * and offset/length forms are checked. Whole-array and CharBuffer reads pass through the handler
 * unchanged. close, mark, markSupported, ready, reset and skip forward without checks.
 * SecureBufferedReaderProxy builds on the protected reader and securityHandler fields.
 */
package valvirel.core.security.io;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.regex.Pattern;

import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.handler.StreamReaderSecurityHandler;
import valvirel.core.utils.MegamorphicMethod;

public class SecureReaderProxy extends ObjectProxy {

    /**
     * Accepts SecureReaderProxy or SecureBufferedReaderProxy followed by $Proxy and digits under a
     * lowercase dotted package, e.g. "x.y.SecureBufferedReaderProxy$Proxy0"; uppercase letters or
     * digits in the package fail the match.
     */
    private static final Pattern SECURE_READER_PROXY_PTRN = Pattern.compile("^([a-z.]+)Secure(Buffered)?ReaderProxy\\$Proxy\\d+$");

    private static final String READER_FQN = "java.io.Reader";

    /**
     * Typed Object, so subclasses invoke their own descriptor-bound handles on it.
     */
    protected final Object reader;

    protected final StreamReaderSecurityHandler securityHandler;

    public SecureReaderProxy(Object reader, DeserialBackend deserialBackend) {
        this(reader, READER_FQN, deserialBackend);
    }

    /**
     * Package-private so subclasses choose the proxied type name handed to ObjectProxy.
     */
    SecureReaderProxy(Object reader, String superClassFqn, DeserialBackend deserialBackend) {
        super(reader, superClassFqn);
        this.reader = reader;
        this.securityHandler = new StreamReaderSecurityHandler(deserialBackend);
    }

    /**
     * Matches on class name only; null gives false.
     */
    public static boolean isInstanceOfSecureReaderProxy(Object obj) {
        if (obj == null) {
            return false;
        }
        String objClassName = obj.getClass().getName();
        return SECURE_READER_PROXY_PTRN.matcher(objClassName).matches();
    }

    private static final MegamorphicMethod<Integer> READER_READ = new MegamorphicMethod<>("java/io/Reader.read()I");

    @ObjectProxyMethod
    public int read() throws IOException {
        // The handler receives the char value or -1 and returns it unchanged unless the XML check
        // throws.
        return securityHandler.handle(reader, READER_READ.invokeInt(reader));
    }

    private static final MegamorphicMethod<Integer> READER_READ_CHARBUFFER = new MegamorphicMethod<>("java/io/Reader.read(Ljava/nio/CharBuffer;)I");

    @SuppressWarnings("UnusedReturnValue")
    @ObjectProxyMethod
    public int read(Object target) throws IOException {
        return securityHandler.handle(READER_READ_CHARBUFFER.invokeInt(reader, target), (CharBuffer) target);
    }

    private static final MegamorphicMethod<Integer> READER_READ_CHARS = new MegamorphicMethod<>("java/io/Reader.read([C)I");

    @ObjectProxyMethod
    public int read(char[] chars) throws IOException {
        // The handler runs no check for whole-array reads.
        return securityHandler.handle(READER_READ_CHARS.invokeInt(reader, chars), chars);
    }

    private static final MegamorphicMethod<Integer> READER_READ_CHARS_OFF_LEN = new MegamorphicMethod<>("java/io/Reader.read([CII)I");

    @ObjectProxyMethod
    public int read(char[] cbuf, int off, int len) throws IOException {
        // Count, offset and length together bound the chars just filled into cbuf for the XML
        // check.
        return securityHandler.handle(READER_READ_CHARS_OFF_LEN.invokeInt(reader, cbuf, off, len), cbuf, off, len);
    }

    private static final MegamorphicMethod<Void> READER_CLOSE = new MegamorphicMethod<>("java/io/Reader.close()V");

    @ObjectProxyMethod
    public void close() throws IOException {
        // This method and the ones below forward with no check, so skipped chars are never
        // inspected.
        READER_CLOSE.invoke(reader);
    }

    private static final MegamorphicMethod<Void> READER_MARK = new MegamorphicMethod<>("java/io/Reader.mark(I)V");

    @ObjectProxyMethod
    public void mark(int readAheadLimit) throws IOException {
        READER_MARK.invoke(reader, readAheadLimit);
    }

    private static final MegamorphicMethod<Boolean> READER_MARKSUPPORTED = new MegamorphicMethod<>("java/io/Reader.markSupported()Z");

    @ObjectProxyMethod
    public boolean markSupported() {
        return READER_MARKSUPPORTED.invokeBoolean(reader);
    }

    private static final MegamorphicMethod<Boolean> READER_READY = new MegamorphicMethod<>("java/io/Reader.ready()Z");

    @ObjectProxyMethod
    public boolean ready() throws IOException {
        return READER_READY.invokeBoolean(reader);
    }

    private static final MegamorphicMethod<Void> READER_RESET = new MegamorphicMethod<>("java/io/Reader.reset()V");

    @ObjectProxyMethod
    public void reset() throws IOException {
        READER_RESET.invoke(reader);
    }

    private static final MegamorphicMethod<Long> READER_SKIP = new MegamorphicMethod<>("java/io/Reader.skip(J)J");

    @ObjectProxyMethod
    public long skip(long n) throws IOException {
        return READER_SKIP.invokeLong(reader, n);
    }
}
