package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrMap;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.java.ArmrPrimitives;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule of a mod: type("name"): declarations... endtype. Common declarations: os(...), metadata(...).
 */
public abstract class ArmrRule {
    private static final String[] OPERATING_SYSTEMS = {"any", "linux", "solaris", "aix", "windows", "osx"};

    private final ArmrApp app;
    private final ArmrRuleType ruleType;
    private final ArmrString ruleName;
    private final ArmrList targetOSList;
    private final ArmrMetadata metadata;

    protected ArmrRule(ArmrApp app, ArmrRuleType ruleType, ArmrString ruleName, ArmrRuleBody body) {
        this.app = app;
        this.ruleType = ruleType;
        this.ruleName = ruleName;
        ArmrDeclaration os = body.one("os");
        this.targetOSList = os == null ? ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY) : os.keywords(1, OPERATING_SYSTEMS);
        this.metadata = readMetadata(body.one("metadata"));
    }

    private static ArmrMetadata readMetadata(ArmrDeclaration declaration) {
        if (declaration == null) {
            return ArmrMetadata.EMPTY;
        }
        declaration.noValues();
        List<ArmrNamedValue> entries = new ArrayList<>();
        for (ArmrObjectIterator it = declaration.getNamedValues().getObjectIterator(); ArmrPrimitives.toJavaBoolean(it.hasNext()); ) {
            ArmrNamedValue entry = (ArmrNamedValue) it.next();
            if (!"loggable".equals(entry.getName().toString())) {
                entries.add(entry);
            }
        }
        ArmrList loggable = declaration.namedList("loggable");
        for (ArmrObjectIterator it = loggable.getObjectIterator(); ArmrPrimitives.toJavaBoolean(it.hasNext()); ) {
            ArmrObject name = it.next();
            if (!(name instanceof ArmrConstant) || declaration.getNamedValues().get(name.toString()) == null) {
                throw declaration.error("loggable names an unknown metadata key: " + name);
            }
        }
        return new ArmrMetadata(new ArmrMap(entries), loggable);
    }

    public ArmrApp getApp() {
        return app;
    }

    public ArmrRuleType getRuleType() {
        return ruleType;
    }

    public ArmrString getRuleName() {
        return ruleName;
    }

    public ArmrList getTargetOSList() {
        return targetOSList;
    }

    public ArmrMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return ruleType + "(\"" + ruleName + "\")";
    }
}
