package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;

/**
 * The servlet and JSP accessors of the API the agent hooks (javax or jakarta).
 */
public final class ServletAccessors {
    public final CookieAccessor cookieAccess;
    public final HttpSessionAccessor httpSessionAccess;
    public final ServletInputStreamAccessor servletInputStreamAccessor;
    private final ServletRequestAccessor servletRequestAccessor;
    private final ServletResponseAccessor servletResponseAccessor;
    private final ServletOutputStreamAccessor servletOutputStreamAccessor;
    private final ServletAccessor servletAccessor;
    private final FilterAccessor filterAccessor;
    private final JspWriterAccessor jspWriterAccessor;
    private final BodyContentAccessor bodyContentAccessor;

    public ServletAccessors(ServletApiVersion version) {
        String api = version == ServletApiVersion.JAKARTA ? "jakarta/servlet" : "javax/servlet";
        this.cookieAccess = new CookieAccessor(api);
        this.httpSessionAccess = new HttpSessionAccessor(api);
        this.servletInputStreamAccessor = new ServletInputStreamAccessor(api);
        this.servletRequestAccessor = new ServletRequestAccessor(api);
        this.servletResponseAccessor = new ServletResponseAccessor(api);
        this.servletOutputStreamAccessor = new ServletOutputStreamAccessor(api);
        this.servletAccessor = new ServletAccessor(api);
        this.filterAccessor = new FilterAccessor(api);
        this.jspWriterAccessor = new JspWriterAccessor(api);
        this.bodyContentAccessor = new BodyContentAccessor(api);
    }

    public ServletRequestAccessor getServletRequestAccessor() {
        return servletRequestAccessor;
    }

    public ServletResponseAccessor getServletResponseAccessor() {
        return servletResponseAccessor;
    }

    public ServletOutputStreamAccessor getServletOutputStreamAccessor() {
        return servletOutputStreamAccessor;
    }

    public ServletAccessor getServletAccessor() {
        return servletAccessor;
    }

    public FilterAccessor getFilterAccessor() {
        return filterAccessor;
    }

    public JspWriterAccessor getJspWriterAccessor() {
        return jspWriterAccessor;
    }

    public BodyContentAccessor getBodyContentAccessor() {
        return bodyContentAccessor;
    }
}
