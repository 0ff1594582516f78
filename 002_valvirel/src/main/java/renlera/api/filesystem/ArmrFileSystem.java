package renlera.api.filesystem;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrDataInputsRule;
import renlera.api.core.ArmrRuleType;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

/**
 * filesystem("name"): read("path", ...) | write("path", ...) | traversal(relative, absolute) [input(...)] action endfilesystem
 */
public final class ArmrFileSystem extends ArmrDataInputsRule {
    private final ArmrFileSystemOperation operation;
    private final ArmrList paths;

    public ArmrFileSystem(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.FILESYSTEM, ruleName, body, false, ArmrList.EMPTY);
        ArmrDeclaration selector = body.oneOf(false, "read", "write", "traversal");
        this.operation = ArmrFileSystemOperation.valueOf(selector.getName().toUpperCase());
        this.paths = operation == ArmrFileSystemOperation.TRAVERSAL
                ? selector.keywords(1, "relative", "absolute") : selector.strings();
    }

    public ArmrFileSystemOperation getOperation() {
        return operation;
    }

    // the file paths (wildcards allowed), or the traversal kinds for TRAVERSAL
    public ArmrList getPaths() {
        return paths;
    }
}
