package valvirel.core.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.env.BootCheck;
import valvirel.core.trampolines.NetworkTrampoline;

/**
 * socket connections, once the agent has booted
 */
public final class NetworkTrampolineImpl extends NetworkTrampoline {
    private final SocketRuleBackend socketRuleBackend;
    private final BootCheck bootCheck;

    public NetworkTrampolineImpl(SocketRuleBackend socketRuleBackend, BootCheck bootCheck) {
        this.socketRuleBackend = socketRuleBackend;
        this.bootCheck = bootCheck;
    }

    @Override
    protected void connectImpl(SocketAddress endpoint) {
        if (endpoint instanceof InetSocketAddress && bootCheck.isBooted()) {
            socketRuleBackend.checkConnect((InetSocketAddress) endpoint);
        }
    }

    @Override
    protected InetAddress resolvedImpl(String host, InetAddress address) throws UnknownHostException {
        return bootCheck.isBooted() ? socketRuleBackend.namedAsAsked(host, address) : address;
    }
}
