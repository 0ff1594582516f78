package valvirel.core.armr.dns;

import renlera.api.ArmrList;
import renlera.api.dns.ArmrDns;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.filesystem.TargetRulesBackend;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

/**
 * dns(...) rules: the host name of each lookup; with input(...) a tainted host name counts
 */
public final class DNSLookupBackend extends TargetRulesBackend<ArmrDns> {

    public DNSLookupBackend(ArmrRuleServices services, PrivilegedContextController privilegedContext,
            TaintInformationService taintInformation, TaintSwitch taintSwitch) {
        super(services, privilegedContext, taintInformation, taintSwitch, true);
    }

    @Override
    protected ArmrList getTargets(ArmrDns rule) {
        return rule.getHostNames();
    }

    public void checkLookup(String host) {
        if (host != null && isActive()) {
            check(null, host, taintOf(host), Messages.Dns.lookupOf(host), "value");
        }
    }
}
