package obnonex.configuration;

/**
 * The agent's name and node id; the controller thread updates them while the core reads them.
 */
public final class SimpleAgentIdentity {

    private volatile String name;
    private volatile String id;

    public SimpleAgentIdentity(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }
}
