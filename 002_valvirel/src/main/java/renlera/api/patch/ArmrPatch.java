package renlera.api.patch;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.java.ArmrPrimitives;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

/*
 * patch("name"): function("pkg.Class.method(descriptor)") location(entry | exit | line: n)
 *   code(language: java): ...java statements... endcode endpatch
 */
public final class ArmrPatch extends ArmrRule {
    private final ArmrString function;
    private final ArmrConstant location;
    private final ArmrObject line;
    private final ArmrConstant language;
    private final ArmrString code;

    public ArmrPatch(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.PATCH, ruleName, body);
        ArmrDeclaration functionDeclaration = body.oneOf(false, "function");
        if (functionDeclaration.strings().size() != 1) {
            throw functionDeclaration.error("function(...) takes one method signature");
        }
        this.function = (ArmrString) functionDeclaration.getValues().get(0);
        ArmrDeclaration locationDeclaration = body.oneOf(false, "location");
        locationDeclaration.allowNames("line");
        this.line = locationDeclaration.getNamedValues().get("line");
        if (line == null) {
            this.location = (ArmrConstant) locationDeclaration.keywords(1, "entry", "exit").get(0);
        } else {
            locationDeclaration.noValues();
            if (!line.toString().matches("[0-9]+")) {
                throw locationDeclaration.error("line must be a number, found " + line);
            }
            this.location = ArmrPrimitives.newArmrConstant("line");
        }
        ArmrDeclaration codeDeclaration = body.oneOf(false, "code");
        codeDeclaration.allowNames("language");
        ArmrObject languageValue = codeDeclaration.getNamedValues().get("language");
        if (codeDeclaration.getBlock() == null || (languageValue != null && !"java".equals(languageValue.toString()))) {
            throw codeDeclaration.error("code(language: java): ... endcode expected");
        }
        this.language = ArmrPrimitives.newArmrConstant("java");
        this.code = codeDeclaration.getBlock();
    }

    public ArmrString getFunction() {
        return function;
    }

    // entry, exit or line
    public ArmrConstant getLocation() {
        return location;
    }

    // the line number for location(line: n), otherwise null
    public ArmrObject getLine() {
        return line;
    }

    public ArmrConstant getLanguage() {
        return language;
    }

    public ArmrString getCode() {
        return code;
    }
}
