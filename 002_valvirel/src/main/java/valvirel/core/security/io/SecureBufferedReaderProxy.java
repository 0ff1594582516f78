/*
 * Extends the reader proxy with the two line-oriented BufferedReader calls. Each call invokes the
 * real method on the wrapped reader and passes the result through the inherited security handler.
 * The public constructor fixes the proxied type name to java.io.BufferedReader.
 */
package valvirel.core.security.io;

import java.io.BufferedReader;
import java.io.IOException;

import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.utils.MegamorphicMethod;

public class SecureBufferedReaderProxy extends SecureReaderProxy {

    private static final String BUFFERED_READER_FQN = "java.io.BufferedReader";

    public SecureBufferedReaderProxy(BufferedReader reader, DeserialBackend deserialBackend) {
        this(reader, BUFFERED_READER_FQN, deserialBackend);
    }

    private SecureBufferedReaderProxy(BufferedReader reader, String superClassFqn, DeserialBackend deserialBackend) {
        super(reader, superClassFqn, deserialBackend);
    }

    /**
     * Bound by JVM descriptor, so readLine can be invoked on the wrapped object, which is held
     * only as Object.
     */
    private static final MegamorphicMethod<String> bufferedReader_readLine = new MegamorphicMethod<>("java/io/BufferedReader.readLine()Ljava/lang/String;");

    @ObjectProxyMethod("readLine()Ljava/lang/String;")
    public String readLine() throws IOException {
        String line = bufferedReader_readLine.invokeString(reader);
        // The caller gets the handler's return, which is the same string once the XML check
        // passes.
        return securityHandler.handleLine(line);
    }

    private static final MegamorphicMethod<Object> bufferedReader_lines = new MegamorphicMethod<>("java/io/BufferedReader.lines()Ljava/util/stream/Stream;");

    @ObjectProxyMethod("lines()Ljava/util/stream/Stream;")
    public Object lines() throws IOException {
        Object lines = bufferedReader_lines.invoke(reader);
        // The Stream is returned unexamined, because handleLines passes it straight back.
        return securityHandler.handleLines(lines);
    }
}
