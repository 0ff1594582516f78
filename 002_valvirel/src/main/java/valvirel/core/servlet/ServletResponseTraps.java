package valvirel.core.servlet;

import java.io.OutputStream;
import java.io.PrintWriter;

import valvirel.core.accessors.ServletAccessors;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.xss.XssBackend;

/**
 * The response side of the servlet protection: verified JSP writers and response writers and output streams (XSS, CSRF
 * token injection), and redirects. JSP writers are always verified (their output still carries its taint). The response
 * hands out one verified writer or stream per request, and none once a JSP writer is verified: a JSP writer writes into the
 * response's writer, and a filter may copy a wrapped response's output into the real one. A JSP included after the
 * response's writer was handed out is verified by both (its forms get the token field twice). Outputs of zombied classes
 * and of com.obnonex.DisableHttpOutputVerifiers are not verified.
 */
public final class ServletResponseTraps {
    private final boolean isDebug;
    private final XssBackend xssBackend;
    private final TaintingService taintingService;
    private final HttpRuleService httpRuleService;
    private final ClassNameMatcher zombiedClasses;
    private final DisableOutputVerifiers disableOutputVerifiers;
    private final boolean bufferlessLexing;
    private final ReloadableValue<String> byteEncodingCharset;
    private final ReloadableValue<Boolean> disableByteLexing;
    private final ReloadableValue<Boolean> disableNonASCIILexing;
    private final ServletAccessors servletAccessors;
    private final StringDataWrapperFactory stringDataWrapperFactory;
    private final RedirectHandle redirectHandle;

    public ServletResponseTraps(boolean isDebug, XssBackend xssBackend, TaintingService taintingService, TaintDataOperations taintDataOps,
                                HttpRuleService httpRuleService, ClassNameMatcher zombiedClasses, DisableOutputVerifiers disableOutputVerifiers,
                                boolean bufferlessLexing, ReloadableValue<String> byteEncodingCharset, ReloadableValue<Boolean> disableByteLexing,
                                ReloadableValue<Boolean> disableNonASCIILexing, ServletAccessors servletAccessors,
                                StringDataWrapperFactory stringDataWrapperFactory) {
        this.isDebug = isDebug;
        this.xssBackend = xssBackend;
        this.taintingService = taintingService;
        this.httpRuleService = httpRuleService;
        this.zombiedClasses = zombiedClasses;
        this.disableOutputVerifiers = disableOutputVerifiers;
        this.bufferlessLexing = bufferlessLexing;
        this.byteEncodingCharset = byteEncodingCharset;
        this.disableByteLexing = disableByteLexing;
        this.disableNonASCIILexing = disableNonASCIILexing;
        this.servletAccessors = servletAccessors;
        this.stringDataWrapperFactory = stringDataWrapperFactory;
        this.redirectHandle = new RedirectHandle(httpRuleService, taintingService, taintDataOps, servletAccessors.getServletResponseAccessor());
    }

    // HttpServletResponse.sendRedirect: false when the redirect was refused (403 sent)
    public boolean sendRedirect(Object res, String location) {
        return !redirectHandle.isRuleEnabled() || !redirectHandle.isRedirectAttack(res, location);
    }

    // the page's JSP writer (JspWriter or BodyContent) as a verifying proxy; the writer itself when it is not verified
    public Object getJspWriter(Object writer, String contentType) {
        if (writer == null || !isVerifiable(writer)) {
            return writer;
        }
        String superClass = apiClassName(writer, ".servlet.jsp.tagext.BodyContent", ".servlet.jsp.JspWriter");
        if (superClass == null) {
            return writer;
        }
        try {
            Object proxy = new JspWriterProxy(isDebug, contentType, writer, xssBackend, httpRuleService, taintingService, bufferlessLexing,
                    byteEncodingCharset, disableByteLexing, disableNonASCIILexing, servletAccessors.getBodyContentAccessor(),
                    servletAccessors.getJspWriterAccessor(), superClass, stringDataWrapperFactory).getImpl();
            ThreadEvent event = ServletServiceEvent.getCurrentEvent();
            if (ServletServiceEvent.getCurrentStateValue(event, ServletOutputVerifier.class) == null) {
                ServletServiceEvent.setCurrentState(event, ServletOutputVerifier.class, JspWriterProxy.class);
            }
            return proxy;
        } catch (Throwable failed) {
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return writer;
        }
    }

    // ServletResponse.getWriter()/getOutputStream() of a request: the verifying proxy of the request's output, the output
    // itself when another output of the request is verified (or when it is not to be verified)
    public Object getServletOutput(Object output, String contentType) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        Object verified = ServletServiceEvent.getCurrentStateValue(event, ServletOutputVerifier.class);
        if (verified instanceof ServletOutputVerifier && ((ServletOutputVerifier) verified).getServletOutput() == output) {
            return ((ServletOutputVerifier) verified).getImpl();
        }
        String superClass = apiClassName(output, ".servlet.ServletOutputStream");
        if (event == null || verified != null || !isVerifiable(output) || !(output instanceof PrintWriter) && superClass == null) {
            return output;
        }
        try {
            ServletOutputVerifier proxy = output instanceof PrintWriter
                    ? new ServletWriterProxy(isDebug, contentType, (PrintWriter) output, xssBackend, httpRuleService, taintingService,
                            bufferlessLexing, byteEncodingCharset, disableByteLexing, disableNonASCIILexing, stringDataWrapperFactory)
                    : new ServletOutputStreamProxy(isDebug, contentType, (OutputStream) output, xssBackend, httpRuleService, taintingService,
                            bufferlessLexing, byteEncodingCharset, disableByteLexing, disableNonASCIILexing,
                            servletAccessors.getServletOutputStreamAccessor(), superClass, stringDataWrapperFactory);
            ServletServiceEvent.setCurrentState(event, ServletOutputVerifier.class, proxy);
            return proxy.getImpl();
        } catch (Throwable failed) {
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return output;
        }
    }

    // the first of the output's class and superclasses whose name ends with one of the suffixes (a servlet API class), or null
    private static String apiClassName(Object output, String... suffixes) {
        for (Class<?> c = output.getClass(); c != null; c = c.getSuperclass()) {
            for (String suffix : suffixes) {
                if (c.getName().endsWith(suffix)) {
                    return c.getName();
                }
            }
        }
        return null;
    }

    private boolean isVerifiable(Object output) {
        return !disableOutputVerifiers.isDisabled(output) && !zombiedClasses.containsSlashName(output.getClass().getName().replace('.', '/'));
    }
}
