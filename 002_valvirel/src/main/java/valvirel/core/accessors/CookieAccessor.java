package valvirel.core.accessors;

import valvirel.core.utils.MegamorphicMethod;

public final class CookieAccessor extends Accessor {
    private final MegamorphicMethod<String> getName = method("$/http/Cookie.getName()Ljava/lang/String;");
    private final MegamorphicMethod<String> getValue = method("$/http/Cookie.getValue()Ljava/lang/String;");

    private final MegamorphicMethod<Void> setValue = method("$/http/Cookie.setValue(Ljava/lang/String;)V");

    CookieAccessor(String api) {
        super(api);
    }

    public String getName(Object cookie) {
        return getName.invoke(cookie);
    }

    public String getValue(Object cookie) {
        return getValue.invoke(cookie);
    }

    public void setValue(Object cookie, String value) {
        setValue.invoke(cookie, value);
    }
}
