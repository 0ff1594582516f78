package valvirel.core.accessors;

import valvirel.core.utils.MegamorphicMethod;

public final class ServletAccessor extends Accessor {
    private final MegamorphicMethod<Void> service = method("$/Servlet.service(L$/ServletRequest;L$/ServletResponse;)V");

    ServletAccessor(String api) {
        super(api);
    }

    public void service(Object servlet, Object req, Object res) throws Exception {
        service.invoke(servlet, req, res);
    }
}
