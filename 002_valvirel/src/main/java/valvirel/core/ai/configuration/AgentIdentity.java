package valvirel.core.ai.configuration;

/** Mirrors obnonex.configuration.SimpleAgentIdentity: the agent name and its node id once registered. */
public interface AgentIdentity {

    String getName();

    String getId();

    AgentIdentity ANONYMOUS = new AgentIdentity() {
        @Override
        public String getName() {
            return "";
        }

        @Override
        public String getId() {
            return null;
        }
    };
}
