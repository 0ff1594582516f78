package renlera.api.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

/**
 * An actionable rule that may be limited to untrusted data: input(http, database, deserialization).
 */
public abstract class ArmrDataInputsRule extends ArmrActionableRule {
    private static final String[] INPUTS = {"http", "database", "deserialization"};

    private final ArmrList dataInputs;

    protected ArmrDataInputsRule(ArmrApp app, ArmrRuleType ruleType, ArmrString ruleName, ArmrRuleBody body,
                                 boolean allowsAttribute, ArmrList defaultInputs) {
        super(app, ruleType, ruleName, body, allowsAttribute);
        ArmrDeclaration input = body.one("input");
        this.dataInputs = input == null ? defaultInputs : input.keywords(1, INPUTS);
    }

    public ArmrList getDataInputs() {
        return dataInputs;
    }
}
