package valvirel.core.trampolines;

import java.net.URL;
import java.net.URLClassLoader;

public abstract class GetURLsTrampoline {
    private static GetURLsTrampoline impl;

    protected GetURLsTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook(value = "java/net/URLClassLoader", body = true)
    public static URL[] getURLs(URLClassLoader loader, URL[] urls) {
        GetURLsTrampoline i = impl;
        return i == null ? urls : i.getURLsImpl(loader, urls);
    }

    protected abstract URL[] getURLsImpl(URLClassLoader loader, URL[] urls);
}
