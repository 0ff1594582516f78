/*
 * Adds the servlet-specific stream calls to the input stream proxy. Each method handle comes from
 * the supplied accessor, and the caller's servletInputStreamFqn sets the proxied type name.
 * readLine is the one path in these proxies that feeds the multipart data check.
 */
package valvirel.core.security.io;

import java.io.IOException;
import java.io.InputStream;

import valvirel.core.accessors.ServletInputStreamAccessor;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.proxies.ObjectProxyMethod;

public class SecureServletInputStreamProxy extends SecureInputStreamProxy {

    /**
     * Supplies the servlet method handles each time one of these calls runs.
     */
    private final ServletInputStreamAccessor servletInputStreamAccessor;

    public SecureServletInputStreamProxy(
            InputStream is,
            DeserialBackend deserialBackend,
            ServletInputStreamAccessor servletInputStreamAccessor,
            String servletInputStreamFqn) {
        super(is, servletInputStreamFqn, deserialBackend);
        this.servletInputStreamAccessor = servletInputStreamAccessor;
    }

    @ObjectProxyMethod
    public int readLine(byte[] b, int off, int len) throws IOException {
        // The line is read into b first; the handler then gets the count with the same offset and
        // length, copies that line out for the multipart parser and returns the count unchanged.
        int numBytesRead = servletInputStreamAccessor.getServletInputStream_readLine().invokeInt(inputStream, b, off, len);
        return this.streamReaderSecurityHandler.handleLine(numBytesRead, b, off, len);
    }

    @ObjectProxyMethod
    public boolean isFinished() {
        // isFinished and isReady forward with no check.
        return servletInputStreamAccessor.getServletInputStream_isFinished().invokeBoolean(inputStream);
    }

    @ObjectProxyMethod
    public boolean isReady() {
        return servletInputStreamAccessor.getServletInputStream_isReady().invokeBoolean(inputStream);
    }

    /**
     * Listed under both the jakarta and javax descriptors, so setReadListener from either servlet
     * API maps to this method.
     */
    @ObjectProxyMethod({"setReadListener(Ljakarta/servlet/ReadListener;)V", "setReadListener(Ljavax/servlet/ReadListener;)V"})
    public void setReadListener(Object readListener) {
        servletInputStreamAccessor.getServletInputStream_setReadListener().invoke(inputStream, readListener);
    }

}
