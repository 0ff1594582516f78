package renlera.api.socket;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrDataInputsRule;
import renlera.api.core.ArmrRuleType;
import renlera.java.ArmrPrimitives;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

/**
 * socket("name"): connect("host:port", ...) | bind(...) | accept(...) [input(...)] action [attribute] endsocket
 */
public final class ArmrSocket extends ArmrDataInputsRule {
    private final ArmrConstant operation;
    private final ArmrList addresses;

    public ArmrSocket(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.SOCKET, ruleName, body, true, ArmrList.EMPTY);
        ArmrDeclaration selector = body.oneOf(false, "connect", "bind", "accept");
        this.operation = ArmrPrimitives.newArmrConstant(selector.getName());
        this.addresses = selector.strings();
    }

    public ArmrConstant getOperation() {
        return operation;
    }

    public ArmrList getAddresses() {
        return addresses;
    }
}
