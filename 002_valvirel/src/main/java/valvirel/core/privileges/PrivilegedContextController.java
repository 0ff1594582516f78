package valvirel.core.privileges;

/**
 * Marks the current thread while the agent does its own work (reading rule files, talking to the controller),
 * so that the rule back-ends let that work through.
 */
public interface PrivilegedContextController {

    boolean isInsidePrivilegedContext();

    void startPrivilegedContext();

    void endPrivilegedContext();
}
