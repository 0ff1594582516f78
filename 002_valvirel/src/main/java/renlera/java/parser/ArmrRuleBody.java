package renlera.java.parser;

import renlera.java.InvalidArmrSyntaxError;

import java.util.ArrayList;
import java.util.List;

/**
 * The declarations of one rule; each rule type takes the ones it knows, the rest are errors.
 */
public final class ArmrRuleBody {
    private final String filePath;
    private final int line;
    private final String keyword;
    private final List<ArmrDeclaration> declarations;
    private final List<ArmrDeclaration> used = new ArrayList<>();

    ArmrRuleBody(String filePath, int line, String keyword, List<ArmrDeclaration> declarations) {
        this.filePath = filePath;
        this.line = line;
        this.keyword = keyword;
        this.declarations = declarations;
    }

    public InvalidArmrSyntaxError error(String message) {
        return new InvalidArmrSyntaxError(filePath, line, message);
    }

    // the declaration of that name, or null; it may appear once
    public ArmrDeclaration one(String name) {
        ArmrDeclaration found = null;
        for (ArmrDeclaration declaration : declarations) {
            if (declaration.getName().equals(name)) {
                if (found != null) {
                    throw declaration.error(name + "(...) is declared more than once in " + keyword + " rule");
                }
                found = declaration;
            }
        }
        if (found != null) {
            used.add(found);
        }
        return found;
    }

    // exactly one of the named declarations (or at most one when optional)
    public ArmrDeclaration oneOf(boolean optional, String... names) {
        ArmrDeclaration found = null;
        for (String name : names) {
            ArmrDeclaration declaration = one(name);
            if (declaration != null && found != null) {
                throw declaration.error(found.getName() + "(...) and " + name + "(...) exclude each other in " + keyword + " rule");
            }
            found = declaration != null ? declaration : found;
        }
        if (found == null && !optional) {
            throw error(keyword + " rule needs one of: " + String.join(", ", names));
        }
        return found;
    }

    void checkAllUsed() {
        for (ArmrDeclaration declaration : declarations) {
            if (!used.contains(declaration)) {
                throw declaration.error("unknown declaration " + declaration.getName() + "(...) in " + keyword + " rule");
            }
        }
    }
}
