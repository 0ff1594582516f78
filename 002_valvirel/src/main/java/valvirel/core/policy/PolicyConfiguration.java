/*
 * Resolves where rules come from into a fixed pair of a single policy file and an optional policy
 * directory, which ArmrSourceProvider reads.
 */
package valvirel.core.policy;

import java.io.File;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.events.engine.SystemEventService;

class PolicyConfiguration {

    private static final String DEFAULT_RULES_FILENAME =
            "rules.armr";

    protected final File policyFile;

    /**
     * May be null, in which case ArmrSourceProvider adds no directory sources.
     */
    protected final PolicyDir policyDir;

    static PolicyConfiguration resolveAgentConfiguration(
            FixedOptionValue<String> policyDir,
            File defaultRulesDir,
            String policyFilePath) {

        File armrFile = resolveRulesFile(policyFilePath, defaultRulesDir);

        PolicyDir armrDir = PolicyDir.createfromPath(policyDir, SystemEventService.NOOP);

        return new PolicyConfiguration(armrFile, armrDir);
    }

    /**
     * A non-empty path is used as given; null or an empty string falls back to rules.armr in the
     * default directory, so null with /opt/rules gives /opt/rules/rules.armr.
     */
    private static File resolveRulesFile(String policyFilePath, File defaultPolicyDir) {
        if (policyFilePath != null && !policyFilePath.isEmpty()) {
            return new File(policyFilePath);
        } else {
            return new File(defaultPolicyDir, DEFAULT_RULES_FILENAME);
        }
    }

    PolicyConfiguration(File policyFile, PolicyDir policyDir) {
        this.policyFile = policyFile;
        this.policyDir = policyDir;
    }

    public File getPolicyFile() {
        return policyFile;
    }

    public PolicyDir getPolicyDir() {
        return policyDir;
    }
}
