package renlera.api.process;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrDataInputsRule;
import renlera.api.core.ArmrRuleType;
import renlera.java.parser.ArmrRuleBody;

/**
 * process("name"): execute("command", ...) [input(...)] action endprocess
 */
public final class ArmrProcess extends ArmrDataInputsRule {
    private final ArmrList commands;

    public ArmrProcess(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.PROCESS, ruleName, body, false, ArmrList.EMPTY);
        this.commands = body.oneOf(false, "execute").strings();
    }

    public ArmrList getCommands() {
        return commands;
    }
}
