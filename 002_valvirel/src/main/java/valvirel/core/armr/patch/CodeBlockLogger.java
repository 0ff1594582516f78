package valvirel.core.armr.patch;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.ConsoleLogger;

/** Shows the compilation, execution and errors of patch code blocks on the console (ShowPatch* options). */
public final class CodeBlockLogger {
    private static volatile CodeBlockLogger instance = new CodeBlockLogger(new Configuration(false, false, false));

    private final Configuration configuration;

    private CodeBlockLogger(Configuration configuration) {
        this.configuration = configuration;
    }

    public static void configure(Configuration configuration) {
        instance = new CodeBlockLogger(configuration);
    }

    public static CodeBlockLogger instance() {
        return instance;
    }

    void compiled(String patch, String source) {
        if (configuration.showCompilation) {
            ConsoleLogger.getInstance().info("Patch " + patch + " compiled:\n" + source);
        }
    }

    void executing(String patch, Class<?> patchedClass) {
        if (configuration.showExecution) {
            ConsoleLogger.getInstance().info("Patch " + patch + " runs in " + patchedClass);
        }
    }

    void failed(String patch, Throwable error) {
        if (configuration.showErrors) {
            ConsoleLogger.getInstance().severe("Patch " + patch + " failed: " + error);
        }
    }

    public static final class Configuration {
        private final boolean showErrors;
        private final boolean showCompilation;
        private final boolean showExecution;

        private Configuration(boolean showErrors, boolean showCompilation, boolean showExecution) {
            this.showErrors = showErrors;
            this.showCompilation = showCompilation;
            this.showExecution = showExecution;
        }

        public static Configuration configure(boolean isDebug, AgentOptions options) {
            return new Configuration(isDebug || options.get(DebugOptionsAgentConfig.SHOW_PATCH_ERRORS).getValue(),
                    options.get(DebugOptionsAgentConfig.SHOW_PATCH_COMPILATION).getValue(),
                    options.get(DebugOptionsAgentConfig.SHOW_PATCH_EXECUTION).getValue());
        }
    }
}
