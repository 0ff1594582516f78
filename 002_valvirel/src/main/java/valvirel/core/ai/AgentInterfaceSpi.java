package valvirel.core.ai;

/** Provides the capabilities of the agent that hosts the core. */
public interface AgentInterfaceSpi {

    <T> T getCapability( Capability<T> capability );
}
