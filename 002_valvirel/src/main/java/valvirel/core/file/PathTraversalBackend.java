package valvirel.core.file;

import valvirel.core.Messages;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.filesystem.PathTraversalRuleWrapper;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;

/**
 * A path traverses when its tainted characters form a ".." segment (relative) or start an absolute path (absolute);
 * the traversal rule of that kind decides when the taint comes from its input(...) sources.
 */
public final class PathTraversalBackend implements PathTraversalProtectionService {
    private final TaintInformationService taintInformation;
    private final FileProtectionBackend fileProtectionBackend;

    public PathTraversalBackend(TaintInformationService taintInformation, FileProtectionBackend fileProtectionBackend) {
        this.taintInformation = taintInformation;
        this.fileProtectionBackend = fileProtectionBackend;
    }

    @Override
    public void checkPath(String path) {
        TaintData[] taint = taintInformation.getTaintData(path);
        if (taint == null) {
            return;
        }
        if (climbs(path, taint)) {
            check("relative", path, taint);
        }
        if (isTainted(taint, 0) && (path.startsWith("/") || path.startsWith("\\") || path.indexOf(':') == 1)) {
            check("absolute", path, taint);
        }
    }

    // a child path stays under its parent, even when it starts with a separator: only climbing traverses
    @Override
    public void checkChild(String child) {
        TaintData[] taint = taintInformation.getTaintData(child);
        if (taint != null && climbs(child, taint)) {
            check("relative", child, taint);
        }
    }

    private void check(String kind, String path, TaintData[] taint) {
        PathTraversalRuleWrapper rule = fileProtectionBackend.getPathTraversalRule(kind);
        if (rule == null || !TaintDataUtils.hasAnyOfTaintSouces(taint, rule.getTaintSources())) {
            return;
        }
        rule.logEvent(path, taint);
        if (!rule.isAllowedOrDetect()) {
            throw new SecurityException(Messages.Protect.ACCESS_DENIED);
        }
    }

    private static boolean climbs(String path, TaintData[] taint) {
        for (int i = path.indexOf(".."); i >= 0; i = path.indexOf("..", i + 1)) {
            if (isTainted(taint, i) && isTainted(taint, i + 1) && (i == 0 || isSeparator(path.charAt(i - 1)))
                    && (i + 2 == path.length() || isSeparator(path.charAt(i + 2)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSeparator(char c) {
        return c == '/' || c == '\\';
    }

    private static boolean isTainted(TaintData[] taint, int index) {
        return index < taint.length && taint[index] != null;
    }
}
