package renlera.api.dns;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrDataInputsRule;
import renlera.api.core.ArmrRuleType;
import renlera.java.parser.ArmrRuleBody;

/**
 * dns("name"): lookup("host name or IP", ...) [input(...)] action enddns
 */
public final class ArmrDns extends ArmrDataInputsRule {
    private final ArmrList hostNames;

    public ArmrDns(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.DNS, ruleName, body, false, ArmrList.EMPTY);
        this.hostNames = body.oneOf(false, "lookup").strings();
    }

    public ArmrList getHostNames() {
        return hostNames;
    }
}
