package renlera.api.sanitization;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleType;
import renlera.java.ArmrPrimitives;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

/**
 * sanitization("name"): [request(paths: [...])] [payload(string, json, xml)] [undetermined(safe|unsafe)] action endsanitization
 */
public final class ArmrSanitization extends ArmrActionableRule {
    private final ArmrList paths;
    private final ArmrList payloads;
    private final ArmrConstant undetermined;

    public ArmrSanitization(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.SANITIZATION, ruleName, body, false);
        ArmrDeclaration request = body.one("request");
        if (request != null) {
            request.noValues();
            request.allowNames("paths");
        }
        this.paths = request == null ? ArmrList.EMPTY : request.namedList("paths");
        ArmrDeclaration payload = body.one("payload");
        this.payloads = payload == null ? ArmrPrimitives.newArmrList(ArmrPrimitives.newArmrConstant("string"))
                : payload.keywords(1, "string", "json", "xml");
        ArmrDeclaration undeterminedDeclaration = body.one("undetermined");
        this.undetermined = undeterminedDeclaration == null ? ArmrPrimitives.newArmrConstant("safe")
                : (ArmrConstant) undeterminedDeclaration.keywords(1, "safe", "unsafe").get(0);
    }

    // the HTTP endpoints; empty means every endpoint
    public ArmrList getPaths() {
        return paths;
    }

    public ArmrList getPayloads() {
        return payloads;
    }

    // safe or unsafe: how payloads that match no pattern are treated
    public ArmrConstant getUndetermined() {
        return undetermined;
    }
}
