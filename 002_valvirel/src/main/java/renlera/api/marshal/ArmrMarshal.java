package renlera.api.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleType;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

/*
 * marshal("name"): deserialize(java) [rce()] [dos()] action endmarshal
 *              or: deserialize(xml[, uri: [...]][, reference-limit: n][, reference-expansion-limit: n]) action endmarshal
 */
public final class ArmrMarshal extends ArmrActionableRule {
    private final ArmrConstant format;
    private final boolean rce;
    private final boolean dos;
    private final ArmrList uris;
    private final ArmrObject referenceLimit;
    private final ArmrObject referenceExpansionLimit;

    public ArmrMarshal(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.MARSHAL, ruleName, body, false);
        ArmrDeclaration deserialize = body.oneOf(false, "deserialize");
        ArmrList formats = deserialize.keywords(1, "java", "xml");
        this.format = (ArmrConstant) formats.get(0);
        if ("java".equals(format.toString())) {
            deserialize.allowNames();
        } else {
            deserialize.allowNames("uri", "reference-limit", "reference-expansion-limit");
        }
        this.uris = deserialize.namedList("uri");
        this.referenceLimit = deserialize.getNamedValues().get("reference-limit");
        this.referenceExpansionLimit = deserialize.getNamedValues().get("reference-expansion-limit");
        this.rce = flag(body.one("rce"), formats);
        this.dos = flag(body.one("dos"), formats);
    }

    private static boolean flag(ArmrDeclaration declaration, ArmrList formats) {
        if (declaration == null) {
            return false;
        }
        declaration.noValues();
        if (!"java".equals(formats.get(0).toString())) {
            throw declaration.error(declaration.getName() + "() applies to deserialize(java) only");
        }
        return true;
    }

    // java or xml
    public ArmrConstant getFormat() {
        return format;
    }

    public ArmrBoolean isRce() {
        return ArmrBoolean.valueOf(rce);
    }

    public ArmrBoolean isDos() {
        return ArmrBoolean.valueOf(dos);
    }

    // the external entity URIs an allow rule permits
    public ArmrList getUris() {
        return uris;
    }

    // null when not configured
    public ArmrObject getReferenceLimit() {
        return referenceLimit;
    }

    // null when not configured
    public ArmrObject getReferenceExpansionLimit() {
        return referenceExpansionLimit;
    }
}
