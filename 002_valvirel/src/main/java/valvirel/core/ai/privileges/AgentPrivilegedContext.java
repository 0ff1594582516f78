package valvirel.core.ai.privileges;

/** Mirrors obnonex.privileges.SimplePrivilegedContext: marks the threads that run the agent's own work. */
public interface AgentPrivilegedContext {

    boolean isInsidePrivilegedContext();

    void startPrivilegedContext();

    void endPrivilegedContext();
}
