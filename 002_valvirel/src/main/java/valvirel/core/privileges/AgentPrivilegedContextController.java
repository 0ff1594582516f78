package valvirel.core.privileges;

import valvirel.core.ai.privileges.AgentPrivilegedContext;

/** Shares the privileged context of the boot agent, so that its threads are privileged for the core too. */
public final class AgentPrivilegedContextController implements PrivilegedContextController {

    private final AgentPrivilegedContext peer;

    public AgentPrivilegedContextController(AgentPrivilegedContext peer) {
        this.peer = peer;
    }

    @Override
    public boolean isInsidePrivilegedContext() {
        return peer.isInsidePrivilegedContext();
    }

    @Override
    public void startPrivilegedContext() {
        peer.startPrivilegedContext();
    }

    @Override
    public void endPrivilegedContext() {
        peer.endPrivilegedContext();
    }
}
