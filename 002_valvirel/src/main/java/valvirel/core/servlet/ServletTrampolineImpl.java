package valvirel.core.servlet;

import java.util.Enumeration;

import valvirel.core.trampolines.ServletTrampoline;

/**
 * the servlet hooks, handed to the request and response traps
 */
public final class ServletTrampolineImpl extends ServletTrampoline {
    private final ServletRequestTraps requestTraps;
    private final ServletResponseTraps responseTraps;

    public ServletTrampolineImpl(ServletRequestTraps requestTraps, ServletResponseTraps responseTraps) {
        this.requestTraps = requestTraps;
        this.responseTraps = responseTraps;
    }

    @Override
    protected void serviceImpl(Object servlet, Object req, Object res) throws Exception {
        requestTraps.servletService(servlet, req, res);
    }

    @Override
    protected void doFilterImpl(Object filter, Object req, Object res, Object chain) throws Exception {
        requestTraps.doFilter(filter, req, res, chain);
    }

    @Override
    protected String getParameterImpl(Object req, String name) {
        return requestTraps.getParameter(req, name);
    }

    @Override
    protected Object getParameterMapImpl(Object req) {
        return requestTraps.getParameterMap(req);
    }

    @Override
    protected String[] getParameterValuesImpl(Object req, String name) {
        return requestTraps.getParameterValues(req, name);
    }

    @Override
    protected Enumeration<?> getParameterNamesImpl(Object req) {
        return requestTraps.getParameterNames(req);
    }

    @Override
    protected Object getReaderImpl(Object req) {
        return requestTraps.getReader(req);
    }

    @Override
    protected Object getInputStreamImpl(Object req) {
        return requestTraps.getInputStream(req);
    }

    @Override
    protected Object getSessionImpl(Object req) {
        return requestTraps.getSession(req);
    }

    @Override
    protected Object getSessionImpl(Object req, boolean create) {
        return requestTraps.getSession(req, create);
    }

    @Override
    protected String getMethodImpl(Object req) {
        return requestTraps.getMethod(req);
    }

    @Override
    protected String getHeaderImpl(Object req, String name) {
        return requestTraps.getHeader(req, name);
    }

    @Override
    protected Enumeration<?> getHeadersImpl(Object req, String name) {
        return requestTraps.getHeaders(req, name);
    }

    @Override
    protected Enumeration<?> getHeaderNamesImpl(Object req) {
        return requestTraps.getHeaderNames(req);
    }

    @Override
    protected String getPathInfoImpl(Object req) {
        return requestTraps.getPathInfo(req);
    }

    @Override
    protected String getPathTranslatedImpl(Object req) {
        return requestTraps.getPathTranslated(req);
    }

    @Override
    protected String getQueryStringImpl(Object req) {
        return requestTraps.getQueryString(req);
    }

    @Override
    protected String getRequestURIImpl(Object req) {
        return requestTraps.getRequestURI(req);
    }

    @Override
    protected StringBuffer getRequestURLImpl(Object req) {
        return requestTraps.getRequestURL(req);
    }

    @Override
    protected String getServletPathImpl(Object req) {
        return requestTraps.getServletPath(req);
    }

    @Override
    protected Object getCookiesImpl(Object req) {
        return requestTraps.getCookies(req);
    }

    @Override
    protected boolean sendRedirectImpl(Object res, String location) {
        return responseTraps.sendRedirect(res, location);
    }

    @Override
    protected Object getJspWriterImpl(Object writer, String contentType) {
        return responseTraps.getJspWriter(writer, contentType);
    }

    @Override
    protected Object getServletOutputImpl(Object output, String contentType) {
        return responseTraps.getServletOutput(output, contentType);
    }
}
