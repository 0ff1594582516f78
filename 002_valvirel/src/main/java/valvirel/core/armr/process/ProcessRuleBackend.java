package valvirel.core.armr.process;

import renlera.api.ArmrList;
import renlera.api.process.ArmrProcess;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.filesystem.TargetRulesBackend;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

/**
 * process(...) rules: the command line of each process started; with input(...) any tainted argument counts
 */
public final class ProcessRuleBackend extends TargetRulesBackend<ArmrProcess> {

    public ProcessRuleBackend(ArmrRuleServices services, boolean allowWindowsSfn,
            SystemEventService systemEventService, TaintInformationService taintInformation, TaintSwitch taintSwitch,
            boolean isWindows) {
        super(services, null, taintInformation, taintSwitch, isWindows);
    }

    @Override
    protected ArmrList getTargets(ArmrProcess rule) {
        return rule.getCommands();
    }

    public void checkExecute(List<String> command) {
        if (isActive()) {
            String[] arguments = command.toArray(new String[0]);
            String commandLine = String.join(" ", arguments);
            check(null, commandLine, taintOf(arguments), "execute " + commandLine, "value");
        }
    }
}
