package valvirel.core.armr.library;

import renlera.api.library.ArmrLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

/**
 * library(...) rules: each native library load (System/Runtime load and loadLibrary) is checked against them
 */
public final class LibraryLoadingBackend {
    private static volatile LibraryLoadingBackend active;

    private final List<ArmrLibrary> rules;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final boolean isWindows;

    private LibraryLoadingBackend(List<ArmrLibrary> rules, ArmrRuleServices services, boolean isWindows) {
        this.rules = rules;
        this.ruleLimiter = services.getRuleLimiterFactory().newRuleLimiter();
        this.ruleEventService = services.getRuleEventService();
        this.isWindows = isWindows;
    }

    public static boolean applyRules(Collection<ArmrLibrary> rules, ArmrRuleServices armrRuleServices,
            boolean isWindows) {
        for (ArmrLibrary rule : rules) {
            armrRuleServices.getRuleEventService().processRuleLink(rule);
        }
        active = rules.isEmpty() ? null : new LibraryLoadingBackend(new ArrayList<>(rules), armrRuleServices, isWindows);
        return active != null;
    }

    // called before a library is loaded with the name given to loadLibrary or the path given to load;
    // the first rule naming the library decides: it logs, and a protect rule refuses the load
    public static void checkLoad(String library) {
        LibraryLoadingBackend backend = active;
        if (backend == null) {
            return;
        }
        for (ArmrLibrary rule : backend.rules) {
            if (backend.names(rule, library)) {
                backend.execute(rule, library);
                return;
            }
        }
    }

    private void execute(ArmrLibrary rule, String library) {
        if (ArmrRuleReader.shouldLog(rule)) {
            ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, "native library load: " + library);
            event.addSystemExtension("path", library);
            ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
        }
        if (ArmrRuleReader.isProtect(rule)) {
            throw new SecurityException("Loading of native library " + library + " is not allowed");
        }
    }

    // "evil", "libevil.so" and "/lib/libevil.so" all name the library loadLibrary("evil") looks for
    private boolean names(ArmrLibrary rule, String library) {
        String fileName = new File(library).getName();
        String loadedFile = fileName.equals(library) ? System.mapLibraryName(library) : fileName;
        for (String name : ArmrRuleReader.toStringArray(rule.getLibraries())) {
            if (same(name, library) || same(name, loadedFile) || same(System.mapLibraryName(name), loadedFile)) {
                return true;
            }
        }
        return false;
    }

    private boolean same(String a, String b) {
        return isWindows ? a.equalsIgnoreCase(b) : a.equals(b);
    }
}
