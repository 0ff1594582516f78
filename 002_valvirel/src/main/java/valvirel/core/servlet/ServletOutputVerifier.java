package valvirel.core.servlet;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpXssRuleWrapper;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.lexer.html.HtmlDocumentLexer;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.UnsafeUtils;
import valvirel.core.xss.XssBackend;

/**
 * Base of the servlet output proxies: each output goes through the page's HTML lexer (XSS check, CSRF token injection).
 * Text the lexer buffers (an unfinished tag) is written later, as the lexed (possibly modified) text. With bufferless
 * lexing (com.obnonex.BufferlessLexing) the output is written as it comes: the lexer only watches it for XSS, it neither
 * holds it back nor changes it (no CSRF token is put into forms).
 */
public abstract class ServletOutputVerifier extends ObjectProxy {
    protected final Verifier verifier;
    protected final String lineSeparator;
    private final XssBackend xssBackend;
    private final boolean bufferlessLexing;
    private final Object output;

    protected ServletOutputVerifier(boolean isDebug, String contentType, Object writer, String proxySuperClass, String[] proxyInterfaces,
                                    String lineSeparator, XssBackend xssBackend, HttpRuleService httpRuleService,
                                    TaintingService taintingService, boolean bufferlessLexing, ReloadableValue<String> byteEncodingCharset,
                                    ReloadableValue<Boolean> disableByteLexing, ReloadableValue<Boolean> disableNonASCIILexing,
                                    StringDataWrapperFactory stringDataWrapperFactory) {
        super(writer, proxySuperClass, proxyInterfaces);
        this.lineSeparator = lineSeparator;
        this.xssBackend = xssBackend;
        this.bufferlessLexing = bufferlessLexing;
        this.output = writer;
        this.verifier = new Verifier(contentType == null || contentType.contains("html"), xssBackend, taintingService, byteEncodingCharset,
                disableByteLexing, disableNonASCIILexing, stringDataWrapperFactory);
    }

    // the wrapped writer or stream
    public Object getServletOutput() {
        return output;
    }

    protected abstract void closeWriterOrStream();

    protected boolean verifyLineSeparator() {
        return isAllowed(verifier.verify(lineSeparator));
    }

    protected abstract void writeString(String str);

    protected CheckedResult checkResult(Result result, boolean newLine) {
        if (result.pass) {
            return CheckedResult.ALLOWED;
        }
        if (result.isSyntaxMutation()) {
            HttpXssRuleWrapper rule = xssBackend.getXssRuleForUriOrDefault(verifier.uri);
            verifier.init();
            if (rule != null && rule.logAndIsProtect(result.getLexedData(), result.getTaintData())) {
                closeWriterOrStream();
                return CheckedResult.DENIED;
            }
        }
        if (bufferlessLexing) {
            return CheckedResult.ALLOWED;
        }
        if (result.incomplete) {
            return CheckedResult.SKIPPED;
        }
        writeString(newLine ? result.getLexedData() + lineSeparator : result.getLexedData());
        return CheckedResult.SKIPPED;
    }

    protected boolean verifyln(Result result) {
        return checkResult(result, true).isAllowed();
    }

    protected boolean isAllowed(Result result) {
        return checkResult(result, false).isAllowed();
    }

    // Denied output aborts the write with an IOException, as it does for a JSP writer
    protected static CheckedResult abortIfDenied(CheckedResult checkedResult) {
        if (checkedResult.isDenied()) {
            UnsafeUtils.throwException(new IOException());
        }
        return checkedResult;
    }

    public static final class Verifier {
        private final boolean isHtml;
        private final TaintingService taintingService;
        private final ReloadableValue<String> byteEncodingCharset;
        private final ReloadableValue<Boolean> disableByteLexing;
        private final ReloadableValue<Boolean> disableNonASCIILexing;
        private final StringDataWrapperFactory stringDataWrapperFactory;
        private final XssBackend xssBackend;
        private String uri;
        private CSRFInjector csrfInjector;
        private HtmlDocumentLexer lexer;

        Verifier(boolean isHtml, XssBackend xssBackend, TaintingService taintingService, ReloadableValue<String> byteEncodingCharset,
                 ReloadableValue<Boolean> disableByteLexing, ReloadableValue<Boolean> disableNonASCIILexing,
                 StringDataWrapperFactory stringDataWrapperFactory) {
            this.isHtml = isHtml;
            this.xssBackend = xssBackend;
            this.taintingService = taintingService;
            this.byteEncodingCharset = byteEncodingCharset;
            this.disableByteLexing = disableByteLexing;
            this.disableNonASCIILexing = disableNonASCIILexing;
            this.stringDataWrapperFactory = stringDataWrapperFactory;
            ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            this.uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
            this.csrfInjector = (CSRFInjector) ServletServiceEvent.getCurrentStateValue(event, CSRFInjector.class);
        }

        // (re)starts lexing the page, e.g. after the writer's buffer was cleared
        public void init() {
            lexer = null;
        }

        public void disableVerification() {
            lexer = null;
            uri = null;
            csrfInjector = null;
        }

        private Result lex(String text, int offset, int length, TaintData[] taint) {
            if (lexer == null && isHtml && (csrfInjector != null || xssBackend.isEnabled(uri))) {
                lexer = HtmlDocumentLexer.createHtmlDocumentLexer(csrfInjector, uri, HttpXssRuleWrapper.TAINT_SOURCES,
                        xssBackend, stringDataWrapperFactory);
            }
            return lexer == null ? Result.PASS : lexer.lex(text, offset, length, taint);
        }

        public Result verify(char c) {
            return verify(String.valueOf(c));
        }

        public Result verify(String str) {
            return verify(str, 0, str.length());
        }

        public Result verify(String str, int offset, int length) {
            return lex(str, offset, length, taintingService.getTaintData(str));
        }

        public Result verify(CharSequence csq, int start, int end) {
            return verify(String.valueOf(csq), start, end - start);
        }

        public Result verify(char[] chars) {
            return verify(chars, 0, chars.length);
        }

        public Result verify(char[] chars, int offset, int length) {
            return lex(new String(chars), offset, length, taintingService.getTaintData(chars));
        }

        public Result verify(byte[] bytes) {
            return verify(bytes, 0, bytes.length);
        }

        public Result verify(byte[] bytes, int offset, int length) {
            if (Boolean.TRUE.equals(disableByteLexing.getValue())) {
                return Result.PASS;
            }
            String text = new String(bytes, offset, length, byteCharset());
            if (text.length() != length) {
                // multi-byte characters: the byte taint no longer lines up with the characters
                return Boolean.TRUE.equals(disableNonASCIILexing.getValue()) ? Result.PASS : lex(text, 0, text.length(), null);
            }
            TaintData[] taint = taintingService.getTaintData(bytes);
            TaintData[] range = taint == null ? null : java.util.Arrays.copyOfRange(taint, offset, offset + length);
            return lex(text, 0, length, range);
        }

        // com.obnonex.HtmlLexerByteEncoding, ISO-8859-1 when not set
        Charset byteCharset() {
            String charset = byteEncodingCharset.getValue();
            return charset == null || charset.isEmpty() ? StandardCharsets.ISO_8859_1 : Charset.forName(charset);
        }
    }
}
