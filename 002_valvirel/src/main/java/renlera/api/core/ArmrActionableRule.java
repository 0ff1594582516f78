package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.java.ArmrPrimitives;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

/**
 * A rule with one action: protect(...), detect(...) or allow(...).
 */
public abstract class ArmrActionableRule extends ArmrRule {
    private final ArmrAction action;

    protected ArmrActionableRule(ArmrApp app, ArmrRuleType ruleType, ArmrString ruleName, ArmrRuleBody body,
                                 boolean allowsAttribute) {
        super(app, ruleType, ruleName, body);
        this.action = readAction(body.oneOf(false, "protect", "detect", "allow"), allowsAttribute);
    }

    private static ArmrAction readAction(ArmrDeclaration declaration, boolean allowsAttribute) {
        declaration.allowNames("message", "severity", "stacktrace");
        ArmrActionType type = ArmrActionType.valueOf(declaration.getName().toUpperCase());
        ArmrObject message = declaration.getNamedValues().get("message");
        if (message != null && !(message instanceof ArmrString)) {
            throw declaration.error("message must be a quoted string");
        }
        ArmrString logMessage = message == null ? ArmrString.EMPTY : (ArmrString) message;
        ArmrObject severity = declaration.getNamedValues().get("severity");
        if (severity == null) {
            severity = ArmrPrimitives.newArmrConstant("Low");
        }
        ArmrObject stacktrace = declaration.getNamedValues().get("stacktrace");
        if (declaration.getValues().size() == 0) {
            return new ArmrAction(type, logMessage, severity, stacktrace);
        }
        ArmrObject attribute = declaration.getValues().getObjectIterator().next();
        ArmrActionAttribute actionAttribute = attribute instanceof ArmrConstant ? ArmrActionAttribute.fromKeyword(attribute.toString()) : null;
        if (!allowsAttribute || actionAttribute == null || declaration.getValues().size() > 1) {
            throw declaration.error("invalid action attribute: " + declaration.getValues());
        }
        return new ArmrActionWithAttribute(type, logMessage, severity, stacktrace, actionAttribute);
    }

    public ArmrAction getAction() {
        return action;
    }
}
