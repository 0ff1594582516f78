package valvirel.core.accessors;

import java.io.IOException;

import valvirel.core.utils.MegamorphicMethod;

public final class ServletResponseAccessor extends Accessor {
    private final MegamorphicMethod<Void> sendError = method("$/http/HttpServletResponse.sendError(ILjava/lang/String;)V");
    private final MegamorphicMethod<Boolean> containsHeader = method("$/http/HttpServletResponse.containsHeader(Ljava/lang/String;)Z");
    private final MegamorphicMethod<Void> setHeader = method("$/http/HttpServletResponse.setHeader(Ljava/lang/String;Ljava/lang/String;)V");
    private final MegamorphicMethod<Boolean> isCommitted = method("$/ServletResponse.isCommitted()Z");

    ServletResponseAccessor(String api) {
        super(api);
    }

    public boolean isHttpServletResponse(Object res) {
        return isInstance(res, "$/http/HttpServletResponse");
    }

    public void sendError(Object res, int status, String message) throws IOException {
        sendError.invoke(res, status, message);
    }

    public boolean containsHeader(Object res, String name) {
        return containsHeader.invokeBoolean(res, name);
    }

    public void setHeader(Object res, String name, String value) {
        setHeader.invoke(res, name, value);
    }

    public boolean isCommitted(Object res) {
        return isCommitted.invokeBoolean(res);
    }
}
