package valvirel.core.armr.socket;

import renlera.api.ArmrList;
import renlera.api.socket.ArmrSocket;

import java.net.InetSocketAddress;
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

    // the address, or the host name while it is unresolved
    public void checkConnect(InetSocketAddress endpoint) {
        if (isActive()) {
            String host = endpoint.getAddress() == null ? endpoint.getHostString() : endpoint.getAddress().getHostAddress();
            String target = host + ":" + endpoint.getPort();
            check(null, target, taintOf(endpoint.getHostString()), "connect to " + target, "value");
        }
    }
}
