/*
 * Stands in for an InputStream. Each call is forwarded to the wrapped object through a method
 * handle bound by JVM descriptor. The three read variants route their results through a per-proxy
 * StreamReaderSecurityHandler before returning them. available, close, mark, markSupported, reset
 * and skip forward with no check. Subclasses pass their own type name to the package-private
 * constructor, while the public one uses java.io.InputStream.
 */
package valvirel.core.security.io;

import java.io.IOException;
import java.util.regex.Pattern;

import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.security.handler.StreamReaderSecurityHandler;
import valvirel.core.utils.MegamorphicMethod;

public class SecureInputStreamProxy extends ObjectProxy {

    /**
     * Needs a package of only lowercase letters and dots, then SecureInputStreamProxy or
     * SecureServletInputStreamProxy, then $Proxy and digits, e.g.
     * "valvirel.core.security.io.SecureInputStreamProxy$Proxy12" matches.
     */
    private static final Pattern SECURE_INPUT_STREAM_PROXY_PTRN = Pattern.compile("^([a-z.]+)Secure(Servlet)?InputStreamProxy\\$Proxy\\d+$");

    private static final String INPUT_STREAM_FQN = "java.io.InputStream";

    /**
     * Held as Object, so its methods are reached only through the descriptor-bound handles.
     */
    protected final Object inputStream;

    /**
     * Created per proxy, so any check state inside it belongs to this one stream.
     */
    protected final StreamReaderSecurityHandler streamReaderSecurityHandler;

    public SecureInputStreamProxy(Object is, DeserialBackend deserialBackend) {
        this(is, INPUT_STREAM_FQN, deserialBackend);
    }

    SecureInputStreamProxy(Object inputStream, String superClassFqn, DeserialBackend deserialBackend) {
        super(inputStream, superClassFqn);
        this.inputStream = inputStream;
        this.streamReaderSecurityHandler = new StreamReaderSecurityHandler(deserialBackend);
    }

    /**
     * Decides by class name alone, so any class whose name fits the pattern counts; null is never
     * a proxy.
     */
    public static boolean isInstanceOfSecureInputStreamProxy(Object obj) {
        if (obj == null) {
            return false;
        }
        String objClassName = obj.getClass().getName();
        return SECURE_INPUT_STREAM_PROXY_PTRN.matcher(objClassName).matches();
    }

    private static final MegamorphicMethod<Integer> INPUTSTREAM_READ = new MegamorphicMethod<>("java/io/InputStream.read()I");

    @ObjectProxyMethod
    public int read() throws IOException {
        // The wrapped read happens first, and the handler then sees the byte value or -1 and
        // returns it unchanged unless the XML check throws.
        return streamReaderSecurityHandler.handle(inputStream, INPUTSTREAM_READ.invokeInt(inputStream));
    }

    private static final MegamorphicMethod<Integer> INPUTSTREAM_READ_BYTES = new MegamorphicMethod<>("java/io/InputStream.read([B)I");

    @ObjectProxyMethod
    public int read(byte[] bytes) throws IOException {
        // The handler runs no check for this form, so whole-array reads reach the caller
        // unexamined.
        return streamReaderSecurityHandler.handle(INPUTSTREAM_READ_BYTES.invokeInt(inputStream, bytes), bytes);
    }

    private static final MegamorphicMethod<Integer> INPUTSTREAM_READ_BYTES_OFF_LEN = new MegamorphicMethod<>("java/io/InputStream.read([BII)I");

    @ObjectProxyMethod
    public int read(byte[] bytes, int off, int len) throws IOException {
        // The count plus the same offset and length let the handler look at exactly the bytes just
        // written into the array.
        return streamReaderSecurityHandler.handle(INPUTSTREAM_READ_BYTES_OFF_LEN.invokeInt(inputStream, bytes, off, len), bytes, off, len);
    }

    private static final MegamorphicMethod<Integer> INPUTSTREAM_AVAILABLE = new MegamorphicMethod<>("java/io/InputStream.available()I");

    @ObjectProxyMethod
    public int available() throws IOException {
        // This call and the ones below forward directly, so bytes skipped or reread after reset
        // pass only through the read methods above.
        return INPUTSTREAM_AVAILABLE.invokeInt(inputStream);
    }

    private static final MegamorphicMethod<Void> INPUTSTREAM_CLOSE = new MegamorphicMethod<>("java/io/InputStream.close()V");

    @ObjectProxyMethod
    public void close() throws IOException {
        INPUTSTREAM_CLOSE.invoke(inputStream);
    }

    private static final MegamorphicMethod<Void> INPUTSTREAM_MARK = new MegamorphicMethod<>("java/io/InputStream.mark(I)V");

    @ObjectProxyMethod
    public void mark(int readlimit) {
        INPUTSTREAM_MARK.invoke(inputStream, readlimit);
    }

    private static final MegamorphicMethod<Boolean> INPUTSTREAM_MARKSUPPORTED = new MegamorphicMethod<>("java/io/InputStream.markSupported()Z");

    @ObjectProxyMethod
    public boolean markSupported() {
        return INPUTSTREAM_MARKSUPPORTED.invokeBoolean(inputStream);
    }

    private static final MegamorphicMethod<Void> INPUTSTREAM_RESET = new MegamorphicMethod<>("java/io/InputStream.reset()V");

    @ObjectProxyMethod
    public void reset() throws IOException {
        INPUTSTREAM_RESET.invoke(inputStream);
    }

    private static final MegamorphicMethod<Long> INPUTSTREAM_SKIP = new MegamorphicMethod<>("java/io/InputStream.skip(J)J");

    @ObjectProxyMethod
    public long skip(long n) throws IOException {
        return INPUTSTREAM_SKIP.invokeLong(inputStream, n);
    }
}
