package renlera.api.library;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleType;
import renlera.java.parser.ArmrRuleBody;

/**
 * library("name"): load("native library name or path", ...) action endlibrary
 */
public final class ArmrLibrary extends ArmrActionableRule {
    private final ArmrList libraries;

    public ArmrLibrary(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.LIBRARY, ruleName, body, false);
        this.libraries = body.oneOf(false, "load").strings();
    }

    public ArmrList getLibraries() {
        return libraries;
    }
}
