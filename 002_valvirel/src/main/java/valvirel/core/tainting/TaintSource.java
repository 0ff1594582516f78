package valvirel.core.tainting;

import java.util.EnumSet;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;

public enum TaintSource {
    HTTP_SERVLET,
    DATABASE,
    DESERIALIZATION;

    // request input always; data read back from the database or deserialized only with UseInternalSources
    public static EnumSet<TaintSource> getActive(AgentOptions options) {
        if (options.get(DebugOptionsAgentConfig.USE_INTERNAL_SOURCES).getValue()) {
            return EnumSet.allOf(TaintSource.class);
        }
        return EnumSet.of(HTTP_SERVLET);
    }
}
