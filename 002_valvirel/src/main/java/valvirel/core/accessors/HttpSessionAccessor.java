package valvirel.core.accessors;

import java.util.Enumeration;

import valvirel.core.utils.MegamorphicMethod;

public final class HttpSessionAccessor extends Accessor {
    private final MegamorphicMethod<String> getId = method("$/http/HttpSession.getId()Ljava/lang/String;");
    private final MegamorphicMethod<Boolean> isNew = method("$/http/HttpSession.isNew()Z");
    private final MegamorphicMethod<Object> getAttribute = method("$/http/HttpSession.getAttribute(Ljava/lang/String;)Ljava/lang/Object;");
    private final MegamorphicMethod<Void> setAttribute = method("$/http/HttpSession.setAttribute(Ljava/lang/String;Ljava/lang/Object;)V");
    private final MegamorphicMethod<Enumeration<String>> getAttributeNames = method("$/http/HttpSession.getAttributeNames()Ljava/util/Enumeration;");
    private final MegamorphicMethod<Void> invalidate = method("$/http/HttpSession.invalidate()V");

    HttpSessionAccessor(String api) {
        super(api);
    }

    public String getId(Object session) {
        return getId.invoke(session);
    }

    public boolean isNew(Object session) {
        return isNew.invokeBoolean(session);
    }

    public Object getAttribute(Object session, String name) {
        return getAttribute.invoke(session, name);
    }

    public void setAttribute(Object session, String name, Object value) {
        setAttribute.invoke(session, name, value);
    }

    public Enumeration<String> getAttributeNames(Object session) {
        return getAttributeNames.invoke(session);
    }

    public void invalidate(Object session) {
        invalidate.invoke(session);
    }
}
