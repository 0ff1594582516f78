package valvirel.core.trampolines;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

/**
 * Servlet API calls (javax and jakarta): Servlet.service and Filter.doFilter as the container calls them, the request
 * input getters, HttpServletResponse.sendRedirect, the response's writer and output stream and the JSP writers of
 * PageContext. The bootstrap loader cannot load
 * the servlet API, so servlet values are passed as Object and each @Hook names the hooked method's descriptor. The
 * ServletRequest getters (and the ServletResponse output getters) are hooked on both owners, as the application calls them on
 * ServletRequest or HttpServletRequest (ServletResponse or HttpServletResponse).
 */
public abstract class ServletTrampoline {
    private static final String J = "javax/servlet/";
    private static final String K = "jakarta/servlet/";
    private static final String JR = J + "ServletRequest";
    private static final String JH = J + "http/HttpServletRequest";
    private static final String KR = K + "ServletRequest";
    private static final String KH = K + "http/HttpServletRequest";
    private static final String S = "(Ljava/lang/String;)Ljava/lang/String;";
    private static final String M = "()Ljava/util/Map;";
    private static final String V = "(Ljava/lang/String;)[Ljava/lang/String;";
    private static final String E = "()Ljava/util/Enumeration;";
    private static final String ES = "(Ljava/lang/String;)Ljava/util/Enumeration;";
    private static final String R = "()Ljava/io/BufferedReader;";
    private static final String T = "()Ljava/lang/String;";
    private static final String U = "()Ljava/lang/StringBuffer;";
    private static ServletTrampoline impl;

    protected ServletTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook(value = J + "Servlet", desc = "(L" + JR + ";L" + J + "ServletResponse;)V")
    public static void service_javax(Object servlet, Object req, Object res) throws Exception {
        if (impl == null) {
            call(servlet, J + "Servlet", "service", req, res);
        } else {
            impl.serviceImpl(servlet, req, res);
        }
    }

    @Hook(value = K + "Servlet", desc = "(L" + KR + ";L" + K + "ServletResponse;)V")
    public static void service_jakarta(Object servlet, Object req, Object res) throws Exception {
        if (impl == null) {
            call(servlet, K + "Servlet", "service", req, res);
        } else {
            impl.serviceImpl(servlet, req, res);
        }
    }

    @Hook(value = J + "Filter", desc = "(L" + JR + ";L" + J + "ServletResponse;L" + J + "FilterChain;)V")
    public static void doFilter_javax(Object filter, Object req, Object res, Object chain) throws Exception {
        if (impl == null) {
            call(filter, J + "Filter", "doFilter", req, res, chain);
        } else {
            impl.doFilterImpl(filter, req, res, chain);
        }
    }

    @Hook(value = K + "Filter", desc = "(L" + KR + ";L" + K + "ServletResponse;L" + K + "FilterChain;)V")
    public static void doFilter_jakarta(Object filter, Object req, Object res, Object chain) throws Exception {
        if (impl == null) {
            call(filter, K + "Filter", "doFilter", req, res, chain);
        } else {
            impl.doFilterImpl(filter, req, res, chain);
        }
    }

    @Hook(value = JR, desc = S)
    public static String getParameter_jr(Object req, String name) throws Exception {
        return getParameter(req, JR, name);
    }

    @Hook(value = JH, desc = S)
    public static String getParameter_jh(Object req, String name) throws Exception {
        return getParameter(req, JR, name);
    }

    @Hook(value = KR, desc = S)
    public static String getParameter_kr(Object req, String name) throws Exception {
        return getParameter(req, KR, name);
    }

    @Hook(value = KH, desc = S)
    public static String getParameter_kh(Object req, String name) throws Exception {
        return getParameter(req, KR, name);
    }

    @Hook(value = JR, desc = M)
    public static Object getParameterMap_jr(Object req) throws Exception {
        return getParameterMap(req, JR);
    }

    @Hook(value = JH, desc = M)
    public static Object getParameterMap_jh(Object req) throws Exception {
        return getParameterMap(req, JR);
    }

    @Hook(value = KR, desc = M)
    public static Object getParameterMap_kr(Object req) throws Exception {
        return getParameterMap(req, KR);
    }

    @Hook(value = KH, desc = M)
    public static Object getParameterMap_kh(Object req) throws Exception {
        return getParameterMap(req, KR);
    }

    @Hook(value = JR, desc = V)
    public static String[] getParameterValues_jr(Object req, String name) throws Exception {
        return getParameterValues(req, JR, name);
    }

    @Hook(value = JH, desc = V)
    public static String[] getParameterValues_jh(Object req, String name) throws Exception {
        return getParameterValues(req, JR, name);
    }

    @Hook(value = KR, desc = V)
    public static String[] getParameterValues_kr(Object req, String name) throws Exception {
        return getParameterValues(req, KR, name);
    }

    @Hook(value = KH, desc = V)
    public static String[] getParameterValues_kh(Object req, String name) throws Exception {
        return getParameterValues(req, KR, name);
    }

    @Hook(value = JR, desc = E)
    public static Enumeration<?> getParameterNames_jr(Object req) throws Exception {
        return getParameterNames(req, JR);
    }

    @Hook(value = JH, desc = E)
    public static Enumeration<?> getParameterNames_jh(Object req) throws Exception {
        return getParameterNames(req, JR);
    }

    @Hook(value = KR, desc = E)
    public static Enumeration<?> getParameterNames_kr(Object req) throws Exception {
        return getParameterNames(req, KR);
    }

    @Hook(value = KH, desc = E)
    public static Enumeration<?> getParameterNames_kh(Object req) throws Exception {
        return getParameterNames(req, KR);
    }

    @Hook(value = JR, desc = R)
    public static Object getReader_jr(Object req) throws Exception {
        return getReader(req, JR);
    }

    @Hook(value = JH, desc = R)
    public static Object getReader_jh(Object req) throws Exception {
        return getReader(req, JR);
    }

    @Hook(value = KR, desc = R)
    public static Object getReader_kr(Object req) throws Exception {
        return getReader(req, KR);
    }

    @Hook(value = KH, desc = R)
    public static Object getReader_kh(Object req) throws Exception {
        return getReader(req, KR);
    }

    @Hook(value = JR, desc = "()L" + J + "ServletInputStream;")
    public static Object getInputStream_jr(Object req) throws Exception {
        return getInputStream(req, JR);
    }

    @Hook(value = JH, desc = "()L" + J + "ServletInputStream;")
    public static Object getInputStream_jh(Object req) throws Exception {
        return getInputStream(req, JR);
    }

    @Hook(value = KR, desc = "()L" + K + "ServletInputStream;")
    public static Object getInputStream_kr(Object req) throws Exception {
        return getInputStream(req, KR);
    }

    @Hook(value = KH, desc = "()L" + K + "ServletInputStream;")
    public static Object getInputStream_kh(Object req) throws Exception {
        return getInputStream(req, KR);
    }

    @Hook(value = JH, desc = "()L" + J + "http/HttpSession;")
    public static Object getSession_javax(Object req) throws Exception {
        return impl == null ? call(req, JH, "getSession") : impl.getSessionImpl(req);
    }

    @Hook(value = KH, desc = "()L" + K + "http/HttpSession;")
    public static Object getSession_jakarta(Object req) throws Exception {
        return impl == null ? call(req, KH, "getSession") : impl.getSessionImpl(req);
    }

    @Hook(value = JH, desc = "(Z)L" + J + "http/HttpSession;")
    public static Object getSession_javax(Object req, boolean create) throws Exception {
        return impl == null ? call(req, JH, "getSession", create) : impl.getSessionImpl(req, create);
    }

    @Hook(value = KH, desc = "(Z)L" + K + "http/HttpSession;")
    public static Object getSession_jakarta(Object req, boolean create) throws Exception {
        return impl == null ? call(req, KH, "getSession", create) : impl.getSessionImpl(req, create);
    }

    @Hook(value = JH, desc = T)
    public static String getMethod_javax(Object req) throws Exception {
        return impl == null ? (String) call(req, JH, "getMethod") : impl.getMethodImpl(req);
    }

    @Hook(value = KH, desc = T)
    public static String getMethod_jakarta(Object req) throws Exception {
        return impl == null ? (String) call(req, KH, "getMethod") : impl.getMethodImpl(req);
    }

    @Hook(value = JH, desc = S)
    public static String getHeader_javax(Object req, String name) throws Exception {
        return impl == null ? (String) call(req, JH, "getHeader", name) : impl.getHeaderImpl(req, name);
    }

    @Hook(value = KH, desc = S)
    public static String getHeader_jakarta(Object req, String name) throws Exception {
        return impl == null ? (String) call(req, KH, "getHeader", name) : impl.getHeaderImpl(req, name);
    }

    @Hook(value = JH, desc = ES)
    public static Enumeration<?> getHeaders_javax(Object req, String name) throws Exception {
        return impl == null ? (Enumeration<?>) call(req, JH, "getHeaders", name) : impl.getHeadersImpl(req, name);
    }

    @Hook(value = KH, desc = ES)
    public static Enumeration<?> getHeaders_jakarta(Object req, String name) throws Exception {
        return impl == null ? (Enumeration<?>) call(req, KH, "getHeaders", name) : impl.getHeadersImpl(req, name);
    }

    @Hook(value = JH, desc = E)
    public static Enumeration<?> getHeaderNames_javax(Object req) throws Exception {
        return impl == null ? (Enumeration<?>) call(req, JH, "getHeaderNames") : impl.getHeaderNamesImpl(req);
    }

    @Hook(value = KH, desc = E)
    public static Enumeration<?> getHeaderNames_jakarta(Object req) throws Exception {
        return impl == null ? (Enumeration<?>) call(req, KH, "getHeaderNames") : impl.getHeaderNamesImpl(req);
    }

    @Hook(value = JH, desc = T)
    public static String getPathInfo_javax(Object req) throws Exception {
        return impl == null ? (String) call(req, JH, "getPathInfo") : impl.getPathInfoImpl(req);
    }

    @Hook(value = KH, desc = T)
    public static String getPathInfo_jakarta(Object req) throws Exception {
        return impl == null ? (String) call(req, KH, "getPathInfo") : impl.getPathInfoImpl(req);
    }

    @Hook(value = JH, desc = T)
    public static String getPathTranslated_javax(Object req) throws Exception {
        return impl == null ? (String) call(req, JH, "getPathTranslated") : impl.getPathTranslatedImpl(req);
    }

    @Hook(value = KH, desc = T)
    public static String getPathTranslated_jakarta(Object req) throws Exception {
        return impl == null ? (String) call(req, KH, "getPathTranslated") : impl.getPathTranslatedImpl(req);
    }

    @Hook(value = JH, desc = T)
    public static String getQueryString_javax(Object req) throws Exception {
        return impl == null ? (String) call(req, JH, "getQueryString") : impl.getQueryStringImpl(req);
    }

    @Hook(value = KH, desc = T)
    public static String getQueryString_jakarta(Object req) throws Exception {
        return impl == null ? (String) call(req, KH, "getQueryString") : impl.getQueryStringImpl(req);
    }

    @Hook(value = JH, desc = T)
    public static String getRequestURI_javax(Object req) throws Exception {
        return impl == null ? (String) call(req, JH, "getRequestURI") : impl.getRequestURIImpl(req);
    }

    @Hook(value = KH, desc = T)
    public static String getRequestURI_jakarta(Object req) throws Exception {
        return impl == null ? (String) call(req, KH, "getRequestURI") : impl.getRequestURIImpl(req);
    }

    @Hook(value = JH, desc = U)
    public static StringBuffer getRequestURL_javax(Object req) throws Exception {
        return impl == null ? (StringBuffer) call(req, JH, "getRequestURL") : impl.getRequestURLImpl(req);
    }

    @Hook(value = KH, desc = U)
    public static StringBuffer getRequestURL_jakarta(Object req) throws Exception {
        return impl == null ? (StringBuffer) call(req, KH, "getRequestURL") : impl.getRequestURLImpl(req);
    }

    @Hook(value = JH, desc = T)
    public static String getServletPath_javax(Object req) throws Exception {
        return impl == null ? (String) call(req, JH, "getServletPath") : impl.getServletPathImpl(req);
    }

    @Hook(value = KH, desc = T)
    public static String getServletPath_jakarta(Object req) throws Exception {
        return impl == null ? (String) call(req, KH, "getServletPath") : impl.getServletPathImpl(req);
    }

    @Hook(value = JH, desc = "()[L" + J + "http/Cookie;")
    public static Object getCookies_javax(Object req) throws Exception {
        return impl == null ? call(req, JH, "getCookies") : impl.getCookiesImpl(req);
    }

    @Hook(value = KH, desc = "()[L" + K + "http/Cookie;")
    public static Object getCookies_jakarta(Object req) throws Exception {
        return impl == null ? call(req, KH, "getCookies") : impl.getCookiesImpl(req);
    }

    @Hook(value = J + "http/HttpServletResponse", desc = "(Ljava/lang/String;)V")
    public static void sendRedirect_javax(Object res, String location) throws Exception {
        if (impl == null || impl.sendRedirectImpl(res, location)) {
            call(res, J + "http/HttpServletResponse", "sendRedirect", location);
        }
    }

    @Hook(value = K + "http/HttpServletResponse", desc = "(Ljava/lang/String;)V")
    public static void sendRedirect_jakarta(Object res, String location) throws Exception {
        if (impl == null || impl.sendRedirectImpl(res, location)) {
            call(res, K + "http/HttpServletResponse", "sendRedirect", location);
        }
    }

    @Hook(value = J + "ServletResponse", desc = "()Ljava/io/PrintWriter;")
    public static Object getWriter_jr(Object res) throws Exception {
        return servletOutput(res, J, "getWriter");
    }

    @Hook(value = J + "http/HttpServletResponse", desc = "()Ljava/io/PrintWriter;")
    public static Object getWriter_jh(Object res) throws Exception {
        return servletOutput(res, J, "getWriter");
    }

    @Hook(value = K + "ServletResponse", desc = "()Ljava/io/PrintWriter;")
    public static Object getWriter_kr(Object res) throws Exception {
        return servletOutput(res, K, "getWriter");
    }

    @Hook(value = K + "http/HttpServletResponse", desc = "()Ljava/io/PrintWriter;")
    public static Object getWriter_kh(Object res) throws Exception {
        return servletOutput(res, K, "getWriter");
    }

    @Hook(value = J + "ServletResponse", desc = "()L" + J + "ServletOutputStream;")
    public static Object getOutputStream_jr(Object res) throws Exception {
        return servletOutput(res, J, "getOutputStream");
    }

    @Hook(value = J + "http/HttpServletResponse", desc = "()L" + J + "ServletOutputStream;")
    public static Object getOutputStream_jh(Object res) throws Exception {
        return servletOutput(res, J, "getOutputStream");
    }

    @Hook(value = K + "ServletResponse", desc = "()L" + K + "ServletOutputStream;")
    public static Object getOutputStream_kr(Object res) throws Exception {
        return servletOutput(res, K, "getOutputStream");
    }

    @Hook(value = K + "http/HttpServletResponse", desc = "()L" + K + "ServletOutputStream;")
    public static Object getOutputStream_kh(Object res) throws Exception {
        return servletOutput(res, K, "getOutputStream");
    }

    @Hook(value = J + "jsp/PageContext", desc = "()L" + J + "jsp/JspWriter;")
    public static Object getOut_javax(Object pageContext) throws Exception {
        return jspWriter(pageContext, J, "getOut");
    }

    @Hook(value = K + "jsp/PageContext", desc = "()L" + K + "jsp/JspWriter;")
    public static Object getOut_jakarta(Object pageContext) throws Exception {
        return jspWriter(pageContext, K, "getOut");
    }

    @Hook(value = J + "jsp/PageContext", desc = "()L" + J + "jsp/tagext/BodyContent;")
    public static Object pushBody_javax(Object pageContext) throws Exception {
        return jspWriter(pageContext, J, "pushBody");
    }

    @Hook(value = K + "jsp/PageContext", desc = "()L" + K + "jsp/tagext/BodyContent;")
    public static Object pushBody_jakarta(Object pageContext) throws Exception {
        return jspWriter(pageContext, K, "pushBody");
    }

    @Hook(value = J + "jsp/PageContext", desc = "()L" + J + "jsp/JspWriter;")
    public static Object popBody_javax(Object pageContext) throws Exception {
        return jspWriter(pageContext, J, "popBody");
    }

    @Hook(value = K + "jsp/PageContext", desc = "()L" + K + "jsp/JspWriter;")
    public static Object popBody_jakarta(Object pageContext) throws Exception {
        return jspWriter(pageContext, K, "popBody");
    }

    private static String getParameter(Object req, String owner, String name) throws Exception {
        return impl == null ? (String) call(req, owner, "getParameter", name) : impl.getParameterImpl(req, name);
    }

    private static Object getParameterMap(Object req, String owner) throws Exception {
        return impl == null ? call(req, owner, "getParameterMap") : impl.getParameterMapImpl(req);
    }

    private static String[] getParameterValues(Object req, String owner, String name) throws Exception {
        return impl == null ? (String[]) call(req, owner, "getParameterValues", name) : impl.getParameterValuesImpl(req, name);
    }

    private static Enumeration<?> getParameterNames(Object req, String owner) throws Exception {
        return impl == null ? (Enumeration<?>) call(req, owner, "getParameterNames") : impl.getParameterNamesImpl(req);
    }

    private static Object getReader(Object req, String owner) throws Exception {
        return impl == null ? call(req, owner, "getReader") : impl.getReaderImpl(req);
    }

    private static Object getInputStream(Object req, String owner) throws Exception {
        return impl == null ? call(req, owner, "getInputStream") : impl.getInputStreamImpl(req);
    }

    // the response's writer or output stream from the original call; the impl may hand back a verifying one in its place
    private static Object servletOutput(Object res, String api, String name) throws Exception {
        Object output = call(res, api + "ServletResponse", name);
        if (impl == null || output == null) {
            return output;
        }
        return impl.getServletOutputImpl(output, (String) call(res, api + "ServletResponse", "getContentType"));
    }

    // the page's writer from the original call; the impl may hand back a verifying writer in its place
    private static Object jspWriter(Object pageContext, String api, String name) throws Exception {
        Object writer = call(pageContext, api + "jsp/PageContext", name);
        if (impl == null || writer == null) {
            return writer;
        }
        Object res = call(pageContext, api + "jsp/PageContext", "getResponse");
        return impl.getJspWriterImpl(writer, res == null ? null : (String) call(res, api + "ServletResponse", "getContentType"));
    }

    /** Calls the public method name of owner (by arity) on receiver, as the original call site did; its exceptions are rethrown unchanged. */
    protected static Object call(Object receiver, String owner, String name, Object... args) throws Exception {
        for (Method method : Class.forName(owner.replace('/', '.'), false, receiver.getClass().getClassLoader()).getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(receiver, args);
                } catch (InvocationTargetException e) {
                    throw ServletTrampoline.<RuntimeException>rethrow(e.getCause());
                }
            }
        }
        throw new NoSuchMethodError(owner + '.' + name);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }

    protected abstract void serviceImpl(Object servlet, Object req, Object res) throws Exception;
    protected abstract void doFilterImpl(Object filter, Object req, Object res, Object chain) throws Exception;
    protected abstract String getParameterImpl(Object req, String name);
    protected abstract Object getParameterMapImpl(Object req);
    protected abstract String[] getParameterValuesImpl(Object req, String name);
    protected abstract Enumeration<?> getParameterNamesImpl(Object req);
    protected abstract Object getReaderImpl(Object req);
    protected abstract Object getInputStreamImpl(Object req);
    protected abstract Object getSessionImpl(Object req);
    protected abstract Object getSessionImpl(Object req, boolean create);
    protected abstract String getMethodImpl(Object req);
    protected abstract String getHeaderImpl(Object req, String name);
    protected abstract Enumeration<?> getHeadersImpl(Object req, String name);
    protected abstract Enumeration<?> getHeaderNamesImpl(Object req);
    protected abstract String getPathInfoImpl(Object req);
    protected abstract String getPathTranslatedImpl(Object req);
    protected abstract String getQueryStringImpl(Object req);
    protected abstract String getRequestURIImpl(Object req);
    protected abstract StringBuffer getRequestURLImpl(Object req);
    protected abstract String getServletPathImpl(Object req);
    protected abstract Object getCookiesImpl(Object req);
    protected abstract boolean sendRedirectImpl(Object res, String location);
    protected abstract Object getJspWriterImpl(Object writer, String contentType);
    protected abstract Object getServletOutputImpl(Object output, String contentType);
}
