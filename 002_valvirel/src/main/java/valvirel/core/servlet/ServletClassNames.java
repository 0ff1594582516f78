package valvirel.core.servlet;

import valvirel.core.env.ServletApiVersion;

final class ServletClassNames {
    private ServletClassNames() {}

    static String servletInputStreamFqn(ServletApiVersion version) {
        return (version == ServletApiVersion.JAKARTA ? "jakarta" : "javax") + ".servlet.ServletInputStream";
    }
}
