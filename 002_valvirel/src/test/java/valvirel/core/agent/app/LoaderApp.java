package valvirel.core.agent.app;

/** Calls a latestUserDefinedLoader() that answers an agent loader, as the JDK may during deserialization. */
public class LoaderApp {
    private static ClassLoader answer;

    public static ClassLoader resolve(ClassLoader loader) {
        answer = loader;
        return latestUserDefinedLoader();
    }

    private static ClassLoader latestUserDefinedLoader() {
        return answer;
    }
}
