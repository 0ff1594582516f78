package valvirel.core.armr.socket;

import renlera.api.ArmrList;
import renlera.api.socket.ArmrSocket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.filesystem.TargetRulesBackend;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

/**
 * socket(...) connect rules: "ip:port" of each connection; with input(...) a tainted host name counts
 */
public final class SocketRuleBackend extends TargetRulesBackend<ArmrSocket> {

    public SocketRuleBackend(ArmrRuleServices services, PrivilegedContextController privilegedContext,
            TaintInformationService taintInformation, TaintSwitch taintSwitch) {
        super(services, privilegedContext, taintInformation, taintSwitch, true);
    }

    @Override
    protected String link(ArmrSocket rule) {
        SocketRuleType type = SocketRuleType.valueOf(rule.getOperation().toString().toUpperCase(Locale.ROOT));
        return type == SocketRuleType.CONNECT ? null : Messages.RulesValidation.unsupportedSocketRuleType(type);
    }

    @Override
    protected ArmrList getTargets(ArmrSocket rule) {
        return rule.getAddresses();
    }

    // InetAddress.getByName answers the resolver's cached address, named by whichever String first resolved the name (an
    // IP by none): when that name or the host asked for is tainted, the caller gets an address named by its own host
    public InetAddress namedAsAsked(String host, InetAddress address) throws UnknownHostException {
        if (isActive() && host != null && taintOf(host, new InetSocketAddress(address, 0).getHostString()).length > 0) {
            return InetAddress.getByAddress(host, address.getAddress());
        }
        return address;
    }

    // the address, or the host name while it is unresolved
    public void checkConnect(InetSocketAddress endpoint) {
        if (isActive()) {
            String host = endpoint.getAddress() == null ? endpoint.getHostString() : endpoint.getAddress().getHostAddress();
            String target = host + ":" + endpoint.getPort();
            check(null, target, taintOf(endpoint.getHostString()), "connect to " + target, "value");
        }
    }
}
