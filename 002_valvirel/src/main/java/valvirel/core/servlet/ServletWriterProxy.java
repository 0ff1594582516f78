package valvirel.core.servlet;

import java.io.PrintWriter;
import java.util.Locale;

import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.tainting.TaintingService;
import valvirel.core.xss.XssBackend;

/**
 * Wraps the response's writer (ServletResponse.getWriter()), as JspWriterProxy wraps JSP writers. PrintWriter's print,
 * append and whole-array/string write methods end in the write methods below; the others use the writer's lock, so each
 * is proxied.
 */
public final class ServletWriterProxy extends ServletOutputVerifier {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    private final PrintWriter writer;

    ServletWriterProxy(boolean isDebug, String contentType, PrintWriter writer, XssBackend xssBackend, HttpRuleService httpRuleService,
                       TaintingService taintingService, boolean bufferlessLexing, ReloadableValue<String> byteEncodingCharset,
                       ReloadableValue<Boolean> disableByteLexing, ReloadableValue<Boolean> disableNonASCIILexing,
                       StringDataWrapperFactory stringDataWrapperFactory) {
        super(isDebug, contentType, writer, PrintWriter.class.getName(), null, LINE_SEPARATOR, xssBackend, httpRuleService, taintingService,
                bufferlessLexing, byteEncodingCharset, disableByteLexing, disableNonASCIILexing, stringDataWrapperFactory);
        this.writer = writer;
    }

    @Override
    protected CheckedResult checkResult(Result result, boolean newLine) {
        return abortIfDenied(super.checkResult(result, newLine));
    }

    @Override
    protected void closeWriterOrStream() {
        writer.close();
    }

    @Override
    protected void writeString(String str) {
        writer.write(str);
    }

    @ObjectProxyMethod
    public void write(int c) {
        if (isAllowed(verifier.verify((char) c))) {
            writer.write(c);
        }
    }

    @ObjectProxyMethod
    public void write(char[] buf, int off, int len) {
        if (isAllowed(verifier.verify(buf, off, len))) {
            writer.write(buf, off, len);
        }
    }

    @ObjectProxyMethod
    public void write(String s, int off, int len) {
        if (isAllowed(verifier.verify(s, off, len))) {
            writer.write(s, off, len);
        }
    }

    @ObjectProxyMethod
    public Object format(String format, Object[] args) {
        return format(Locale.getDefault(Locale.Category.FORMAT), format, args);
    }

    @ObjectProxyMethod
    public Object format(Locale locale, String format, Object[] args) {
        String text = String.format(locale, format, args);
        if (isAllowed(verifier.verify(text))) {
            writer.write(text);
        }
        return getImpl();
    }

    @ObjectProxyMethod
    public void println() {
        if (verifyLineSeparator()) {
            writer.println();
        }
    }

    @ObjectProxyMethod
    public void println(boolean b) {
        if (verifyln(verifier.verify(String.valueOf(b)))) {
            writer.println(b);
        }
    }

    @ObjectProxyMethod
    public void println(char c) {
        if (verifyln(verifier.verify(c))) {
            writer.println(c);
        }
    }

    @ObjectProxyMethod
    public void println(int i) {
        if (verifyln(verifier.verify(String.valueOf(i)))) {
            writer.println(i);
        }
    }

    @ObjectProxyMethod
    public void println(long l) {
        if (verifyln(verifier.verify(String.valueOf(l)))) {
            writer.println(l);
        }
    }

    @ObjectProxyMethod
    public void println(float f) {
        if (verifyln(verifier.verify(String.valueOf(f)))) {
            writer.println(f);
        }
    }

    @ObjectProxyMethod
    public void println(double d) {
        if (verifyln(verifier.verify(String.valueOf(d)))) {
            writer.println(d);
        }
    }

    @ObjectProxyMethod
    public void println(char[] c) {
        if (verifyln(verifier.verify(c))) {
            writer.println(c);
        }
    }

    // println(String) and println(Object)
    @ObjectProxyMethod
    public void println(Object obj) {
        if (verifyln(verifier.verify(String.valueOf(obj)))) {
            writer.println(obj);
        }
    }

    @ObjectProxyMethod
    public void flush() {
        writer.flush();
    }

    // Verification is disabled before the original writer is closed
    @ObjectProxyMethod
    public void close() {
        verifier.disableVerification();
        writer.close();
    }

    @ObjectProxyMethod
    public boolean checkError() {
        return writer.checkError();
    }
}
