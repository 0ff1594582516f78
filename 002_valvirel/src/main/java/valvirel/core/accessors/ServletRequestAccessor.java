package valvirel.core.accessors;

import java.util.Enumeration;

import valvirel.core.utils.MegamorphicMethod;

public final class ServletRequestAccessor extends Accessor {
    private static final String STRING = "()Ljava/lang/String;";
    private final MegamorphicMethod<String> getParameter = method("$/ServletRequest.getParameter(Ljava/lang/String;)Ljava/lang/String;");
    private final MegamorphicMethod<Object> getParameterMap = method("$/ServletRequest.getParameterMap()Ljava/util/Map;");
    private final MegamorphicMethod<String[]> getParameterValues = method("$/ServletRequest.getParameterValues(Ljava/lang/String;)[Ljava/lang/String;");
    private final MegamorphicMethod<Enumeration<String>> getParameterNames = method("$/ServletRequest.getParameterNames()Ljava/util/Enumeration;");
    private final MegamorphicMethod<Object> getReader = method("$/ServletRequest.getReader()Ljava/io/BufferedReader;");
    private final MegamorphicMethod<Object> getInputStream = method("$/ServletRequest.getInputStream()L$/ServletInputStream;");
    private final MegamorphicMethod<String> getLocalName = method("$/ServletRequest.getLocalName" + STRING);
    private final MegamorphicMethod<String> getLocalAddr = method("$/ServletRequest.getLocalAddr" + STRING);
    private final MegamorphicMethod<Integer> getLocalPort = method("$/ServletRequest.getLocalPort()I");
    private final MegamorphicMethod<String> getRemoteAddr = method("$/ServletRequest.getRemoteAddr" + STRING);
    private final MegamorphicMethod<String> getServerName = method("$/ServletRequest.getServerName" + STRING);
    private final MegamorphicMethod<String> getRequestURI = method("$/http/HttpServletRequest.getRequestURI" + STRING);
    private final MegamorphicMethod<String> getMethod = method("$/http/HttpServletRequest.getMethod" + STRING);
    private final MegamorphicMethod<Object[]> getCookies = method("$/http/HttpServletRequest.getCookies()[L$/http/Cookie;");
    private final MegamorphicMethod<Object> getSession = method("$/http/HttpServletRequest.getSession(Z)L$/http/HttpSession;");
    private final MegamorphicMethod<String> getRemoteUser = method("$/http/HttpServletRequest.getRemoteUser" + STRING);
    private final MegamorphicMethod<String> getHeader = method("$/http/HttpServletRequest.getHeader(Ljava/lang/String;)Ljava/lang/String;");
    private final MegamorphicMethod<Enumeration<String>> getHeaders = method("$/http/HttpServletRequest.getHeaders(Ljava/lang/String;)Ljava/util/Enumeration;");
    private final MegamorphicMethod<Enumeration<String>> getHeaderNames = method("$/http/HttpServletRequest.getHeaderNames()Ljava/util/Enumeration;");
    private final MegamorphicMethod<String> getPathInfo = method("$/http/HttpServletRequest.getPathInfo" + STRING);
    private final MegamorphicMethod<String> getPathTranslated = method("$/http/HttpServletRequest.getPathTranslated" + STRING);
    private final MegamorphicMethod<String> getQueryString = method("$/http/HttpServletRequest.getQueryString" + STRING);
    private final MegamorphicMethod<StringBuffer> getRequestURL = method("$/http/HttpServletRequest.getRequestURL()Ljava/lang/StringBuffer;");
    private final MegamorphicMethod<String> getServletPath = method("$/http/HttpServletRequest.getServletPath" + STRING);
    private final MegamorphicMethod<Object> getUserPrincipal = method("$/http/HttpServletRequest.getUserPrincipal()Ljava/security/Principal;");

    ServletRequestAccessor(String api) {
        super(api);
    }

    public boolean isHttpServletRequest(Object req) {
        return isInstance(req, "$/http/HttpServletRequest");
    }

    public String getParameterOrNull(Object req, String name) {
        return getParameter.invoke(req, name);
    }

    public Object getParameterMap(Object req) {
        return getParameterMap.invoke(req);
    }

    public String[] getParameterValues(Object req, String name) {
        return getParameterValues.invoke(req, name);
    }

    public Enumeration<String> getParameterNames(Object req) {
        return getParameterNames.invoke(req);
    }

    public Object getReader(Object req) {
        return getReader.invoke(req);
    }

    public Object getInputStream(Object req) {
        return getInputStream.invoke(req);
    }

    public String getLocalName(Object req) {
        return getLocalName.invoke(req);
    }

    public String getLocalAddr(Object req) {
        return getLocalAddr.invoke(req);
    }

    public int getLocalPort(Object req) {
        return getLocalPort.invokeInt(req);
    }

    public String getRemoteAddr(Object req) {
        return getRemoteAddr.invoke(req);
    }

    public String getServerName(Object req) {
        return getServerName.invoke(req);
    }

    public String getRequestURI(Object req) {
        return getRequestURI.invoke(req);
    }

    public String getMethod(Object req) {
        return getMethod.invoke(req);
    }

    public Object[] getCookies(Object req) {
        return getCookies.invoke(req);
    }

    public Object getSessionOrNull(Object req, boolean create) {
        return getSession.invoke(req, create);
    }

    public String getRemoteUserOrNull(Object req) {
        return getRemoteUser.invoke(req);
    }

    public String getHeader(Object req, String name) {
        return getHeader.invoke(req, name);
    }

    public Enumeration<String> getHeadersOrNull(Object req, String name) {
        return getHeaders.invoke(req, name);
    }

    public Enumeration<String> getHeaderNamesOrNull(Object req) {
        return getHeaderNames.invoke(req);
    }

    public String getPathInfoOrNull(Object req) {
        return getPathInfo.invoke(req);
    }

    public String getPathTranslatedOrNull(Object req) {
        return getPathTranslated.invoke(req);
    }

    public String getQueryStringOrNull(Object req) {
        return getQueryString.invoke(req);
    }

    public StringBuffer getRequestURL(Object req) {
        return getRequestURL.invoke(req);
    }

    public String getServletPath(Object req) {
        return getServletPath.invoke(req);
    }

    public Object getUserPrincipalOrNull(Object req) {
        return getUserPrincipal.invoke(req);
    }
}
