package renlera.api.rapidpatch;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

/**
 * rapidpatch("name"): class("pkg.ClassName", data: "base64 of the compressed class file") endrapidpatch
 */
public final class RapidPatch extends ArmrRule {
    private final ArmrString className;
    private final ArmrString data;

    public RapidPatch(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.RAPIDPATCH, ruleName, body);
        ArmrDeclaration classDeclaration = body.oneOf(false, "class");
        classDeclaration.allowNames("data");
        ArmrObject dataValue = classDeclaration.getNamedValues().get("data");
        if (classDeclaration.strings().size() != 1 || !(dataValue instanceof ArmrString)) {
            throw classDeclaration.error("class(\"name\", data: \"...\") expected");
        }
        this.className = (ArmrString) classDeclaration.getValues().get(0);
        this.data = (ArmrString) dataValue;
    }

    public ArmrString getClassName() {
        return className;
    }

    public ArmrString getData() {
        return data;
    }
}
