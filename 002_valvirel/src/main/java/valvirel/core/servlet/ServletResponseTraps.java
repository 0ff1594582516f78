package valvirel.core.servlet;

import valvirel.core.accessors.ServletAccessors;
import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.xss.XssBackend;

/**
 * The response side of the servlet protection: verified JSP writers (XSS, CSRF token injection) and redirects.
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
        if (writer == null || disableOutputVerifiers.isDisabled(writer)
                || zombiedClasses.containsSlashName(writer.getClass().getName().replace('.', '/'))) {
            return writer;
        }
        String superClass = null;
        for (Class<?> c = writer.getClass(); c != null && superClass == null; c = c.getSuperclass()) {
            if (c.getName().endsWith(".servlet.jsp.tagext.BodyContent") || c.getName().endsWith(".servlet.jsp.JspWriter")) {
                superClass = c.getName();
            }
        }
        if (superClass == null) {
            return writer;
        }
        try {
            return new JspWriterProxy(isDebug, contentType, writer, xssBackend, httpRuleService, taintingService, bufferlessLexing,
                    byteEncodingCharset, disableByteLexing, disableNonASCIILexing, servletAccessors.getBodyContentAccessor(),
                    servletAccessors.getJspWriterAccessor(), superClass, stringDataWrapperFactory).getImpl();
        } catch (Throwable failed) {
            BuiltInSelfTest.SERVLET.failIfEnabled(failed);
            return writer;
        }
    }
}
