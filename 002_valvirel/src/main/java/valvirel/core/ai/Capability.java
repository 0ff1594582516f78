package valvirel.core.ai;

/** A named object that the hosting agent publishes to the core. */
public final class Capability<T> {

    private final String id;
    private final Class<T> interfaceClass;
    private final boolean required;

    Capability( String id, Class<T> interfaceClass, boolean required ) {
        this.id = id;
        this.interfaceClass = interfaceClass;
        this.required = required;
    }

    public String getId() {
        return id;
    }

    public Class<T> getInterfaceClass() {
        return interfaceClass;
    }

    public boolean isRequired() {
        return required;
    }
}
