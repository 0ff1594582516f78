package valvirel.core.env;

import valvirel.core.Messages;

/** The servlet API the agent hooks: javax.servlet or jakarta.servlet (option com.obnonex.servlet). */
public enum ServletApiVersion {
    JAVAX("javax"),
    JAKARTA("jakarta");

    private final String identifier;

    private ServletApiVersion(String identifier) {
        this.identifier = identifier;
    }

    public static ServletApiVersion fromIdentifier(String identifier) {
        for (ServletApiVersion version : values()) {
            if (version.identifier.equalsIgnoreCase(identifier.trim())) {
                return version;
            }
        }
        throw new IllegalArgumentException("Invalid servlet API \"" + identifier + "\" for property \"com.obnonex.servlet\"; allowed: javax, jakarta");
    }

    /** Fails when the container's request does not implement the configured API. */
    public void throwExceptionOnMismatch(Object servletOrFilter, Object servletRequest, Object servletResponse) {
        if (!implementsType(servletRequest.getClass(), identifier + ".servlet.ServletRequest")
                || !implementsType(servletResponse.getClass(), identifier + ".servlet.ServletResponse")) {
            throw new IllegalStateException(Messages.servletApiMisconfiguration(identifier, servletOrFilter.getClass().getName()));
        }
    }

    private static boolean implementsType(Class<?> clazz, String typeName) {
        for (Class<?> next = clazz; next != null; next = next.getSuperclass()) {
            if (next.getName().equals(typeName)) {
                return true;
            }
            for (Class<?> face : next.getInterfaces()) {
                if (implementsType(face, typeName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
