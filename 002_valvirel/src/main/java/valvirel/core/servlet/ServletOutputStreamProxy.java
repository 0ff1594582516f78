package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.accessors.ServletOutputStreamAccessor;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xss.XssBackend;

/**
 * Wraps the response's output stream (ServletResponse.getOutputStream()), as JspWriterProxy wraps JSP writers: bytes are
 * lexed as text of com.obnonex.HtmlLexerByteEncoding. ServletOutputStream's print and println methods end in print(String),
 * OutputStream.write(byte[]) in write(byte[], int, int).
 */
public final class ServletOutputStreamProxy extends ServletOutputVerifier {
    private static final String LINE_SEPARATOR = "\r\n";

    private final OutputStream stream;
    private final ServletOutputStreamAccessor servletOutputStreamAccess;

    ServletOutputStreamProxy(boolean isDebug, String contentType, OutputStream stream, XssBackend xssBackend, HttpRuleService httpRuleService,
                             TaintingService taintingService, boolean bufferlessLexing, ReloadableValue<String> byteEncodingCharset,
                             ReloadableValue<Boolean> disableByteLexing, ReloadableValue<Boolean> disableNonASCIILexing,
                             ServletOutputStreamAccessor servletOutputStreamAccess, String proxySuperClass,
                             StringDataWrapperFactory stringDataWrapperFactory) {
        super(isDebug, contentType, stream, proxySuperClass, null, LINE_SEPARATOR, xssBackend, httpRuleService, taintingService,
                bufferlessLexing, byteEncodingCharset, disableByteLexing, disableNonASCIILexing, stringDataWrapperFactory);
        this.stream = stream;
        this.servletOutputStreamAccess = servletOutputStreamAccess;
    }

    @Override
    protected CheckedResult checkResult(Result result, boolean newLine) {
        return abortIfDenied(super.checkResult(result, newLine));
    }

    @Override
    protected void closeWriterOrStream() {
        try {
            stream.close();
        } catch (IOException e) {
            VMLog.debug(LogCategory.HTTP, e);
        }
    }

    @Override
    protected void writeString(String str) {
        try {
            stream.write(str.getBytes(verifier.byteCharset()));
        } catch (IOException e) {
            UnsafeUtils.throwException(e);
        }
    }

    @ObjectProxyMethod
    public void write(int b) throws IOException {
        if (isAllowed(verifier.verify(new byte[]{(byte) b}))) {
            stream.write(b);
        }
    }

    @ObjectProxyMethod
    public void write(byte[] b, int off, int len) throws IOException {
        if (isAllowed(verifier.verify(b, off, len))) {
            stream.write(b, off, len);
        }
    }

    @ObjectProxyMethod
    public void print(String s) throws IOException {
        if (isAllowed(verifier.verify(String.valueOf(s)))) {
            servletOutputStreamAccess.print(stream, s);
        }
    }

    @ObjectProxyMethod
    public void flush() throws IOException {
        stream.flush();
    }

    // Verification is disabled before the original stream is closed
    @ObjectProxyMethod
    public void close() throws IOException {
        verifier.disableVerification();
        stream.close();
    }

    @ObjectProxyMethod
    public boolean isReady() {
        return servletOutputStreamAccess.isReady(stream);
    }

    @ObjectProxyMethod
    public void setWriteListener(Object writeListener) {
        servletOutputStreamAccess.setWriteListener(stream, writeListener);
    }
}
