package valvirel.core.ai.configuration;

/** Mirrors obnonex.configuration.RuleConfigurationChangeNotifier: tells when the controller pushed new rules. */
public interface RuleConfigurationFile {

    void addContentChangeListener(Runnable callback);
}
