package valvirel.core.armr.filesystem;

import renlera.api.ArmrList;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.tainting.TaintingService;

/**
 * filesystem(...) rules: read/write of the named files, and the traversal(relative, absolute) rules of tainted paths
 */
public final class FileProtectionBackend extends TargetRulesBackend<ArmrFileSystem> {
    private final ArmrRuleServices services;
    private final TaintingService tainting;
    private volatile Map<String, PathTraversalRuleWrapper> traversalRules = Collections.emptyMap();
    private Map<String, PathTraversalRuleWrapper> linking;

    public FileProtectionBackend(ArmrRuleServices services, boolean allowWindowsSfn,
            SystemEventService systemEventService, TaintingService tainting, TaintSwitch taintSwitch,
            PrivilegedContextController privilegedContext, boolean isWindows) {
        super(services, privilegedContext, tainting, taintSwitch, isWindows);
        this.services = services;
        this.tainting = tainting;
    }

    @Override
    public synchronized boolean applyRules(Collection<ArmrFileSystem> rules) {
        linking = new HashMap<String, PathTraversalRuleWrapper>();
        boolean anyRule = super.applyRules(rules);
        traversalRules = linking;
        return anyRule;
    }

    @Override
    protected String link(ArmrFileSystem rule) {
        if (rule.getOperation() != ArmrFileSystemOperation.TRAVERSAL) {
            return null;
        }
        String[] kinds = ArmrRuleReader.toStringArray(rule.getPaths());
        for (String kind : kinds) {
            if (linking.containsKey(kind)) {
                return Messages.RulesValidation.duplicatePathTraversal(kind);
            }
        }
        PathTraversalRuleWrapper wrapper = new PathTraversalRuleWrapper(rule,
                services.getRuleLimiterFactory().newRuleLimiter(), services.getRuleEventService());
        for (String kind : kinds) {
            linking.put(kind, wrapper);
        }
        return null;
    }

    @Override
    protected ArmrList getTargets(ArmrFileSystem rule) {
        return rule.getPaths();
    }

    @Override
    protected boolean appliesTo(ArmrFileSystem rule, Object operation) {
        return rule.getOperation() == operation;
    }

    // the traversal rule of "relative" or "absolute" paths, or null
    public PathTraversalRuleWrapper getPathTraversalRule(String kind) {
        return traversalRules.get(kind);
    }

    // a file about to be opened; the rules see its canonical path, the taint is the one of the path as given
    public void checkAccess(ArmrFileSystemOperation operation, String path) {
        if (path != null && isActive()) {
            check(operation, canonical(path), taintOf(path), Messages.Filesystem.operation(operation), "path");
        }
    }

    // a java.nio path made of tainted strings: the string it prints as (made once) gets their taint, joined by separators
    public void carryTaint(Path path, String first, String[] more) {
        if (!isActive()) {
            return;
        }
        TaintData[] taint = null;
        int at = 0;
        for (int i = -1; i < more.length; i++) {
            String part = i < 0 ? first : more[i];
            TaintData[] data = tainting.getTaintData(part);
            if (data != null) {
                taint = taint == null ? new TaintData[path.toString().length()] : taint;
                int count = Math.min(data.length, taint.length - at);
                if (count > 0) {
                    System.arraycopy(data, 0, taint, at, count);
                }
            }
            at += part.length() + 1;
        }
        if (taint != null) {
            tainting.setTaintDataDeprecated(path.toString(), taint);
        }
    }

    private static String canonical(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException unresolved) {
            return new File(path).getAbsolutePath();
        }
    }
}
