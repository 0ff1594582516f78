package valvirel.core.accessors;

import valvirel.core.utils.MegamorphicMethod;

public final class FilterAccessor extends Accessor {
    private final MegamorphicMethod<Void> doFilter = method("$/Filter.doFilter(L$/ServletRequest;L$/ServletResponse;L$/FilterChain;)V");

    FilterAccessor(String api) {
        super(api);
    }

    public void doFilter(Object filter, Object req, Object res, Object chain) throws Exception {
        doFilter.invoke(filter, req, res, chain);
    }
}
