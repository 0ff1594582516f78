/*
 * Decides which ARMR rules are supported, with a default that accepts every rule.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrRule;

public interface ArmrRuleSupportStrategy {

	boolean supportsArmrRule(ArmrRule rule);

    String toString();

    /**
     * Returns true for any rule, including null, and names itself in toString for display.
     */
    ArmrRuleSupportStrategy SUPPORT_ALL = new ArmrRuleSupportStrategy() {

        @Override
        public boolean supportsArmrRule(ArmrRule rule) {
            return true;
        }

        @Override
        public String toString() {
            return "Java Agent ARMR Support";
        }
    };
}
