/*
 * Keeps one on/off switch per hook group, all on by default, and lets startup turn groups off by
 * name. configure stores the workaround flag, applies the disable list, and logs the resulting
 * settings table. isEnabled is what the rest of the agent reads, and TAINT also answers false
 * while the workaround is set.
 */
package valvirel.core.agent.secure;

import valvirel.core.Messages;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.config.FlagValueType;
import valvirel.core.config.OptionsTableBuffer;
import valvirel.core.logging.ConsoleLogger;

/** Defines different agent secure hooks that can be eventually disabled */
public enum SecureModules {
    TAINT {
        @Override
        public boolean isEnabled() {
            return enabled && !enableRenserverWorkaround;
        }
    },
    DESERIAL,
    DNS,
    FILE,
    INVOKE_HOOKS,
    LATEST_USER_DEFINED_LOADER_HOOKS,
    LOAD_CLASS_HOOKS,
    NETWORK,
    NIO,
    METHOD_HOOKS,
    PATCHING_HOOKS,
    PATH_TRAVERSAL,
    REFLECT,
    SERVLET,
    SPRING_BOOT_APIPROTECT,
    SQL,
    UNCATCHABLETHROWABLE_HOOKS;

    protected static boolean enableRenserverWorkaround;
    protected boolean enabled = true;

    /**
     * The workaround flag is stored even when the list is empty, but the settings table is logged
     * only when at least one name was given.
     */
    public static void configure(String[] modulesToDisable, boolean enableRenserverWorkaround) {
        SecureModules.enableRenserverWorkaround = enableRenserverWorkaround;
        if (modulesToDisable.length > 0) {
            disable(modulesToDisable);
            showSettings();
        }
    }

    private static void disable(String[] modules) {
        for (String moduleName : modules) {
            // "ALL" turns off every constant and returns at once, so any names after it are never
            // examined.
            if ("ALL".equals(moduleName)) {
                for (SecureModules module : values()) {
                    module.enabled = false; // disable all modules
                }
                return;
            }
            try {
                // valueOf matches exact constant names, so "taint" takes the warning branch and
                // the loop goes on to the next name.
                SecureModules.valueOf(moduleName).enabled = false;
            } catch (IllegalArgumentException invalid) {
                ConsoleLogger.getInstance().warning(Messages.invalidModule(moduleName));
            }
        }
    }

    private static final void showSettings() {
        OptionsTableBuffer tableBuffer =
                new OptionsTableBuffer(UserOptionsAgentConfig.DISABLE_MODULES.getShortKey() + " Flags");
        for (SecureModules module : values()) {
            String command = module.toString().toLowerCase();
            String value = String.valueOf(module.enabled);
            // The table shows the raw enabled field, so TAINT can show true here while its
            // isEnabled returns false.
            tableBuffer.addOptionTableInfo(FlagValueType.BOOLEAN, command, value, "trampolines,hooks");
        }
        tableBuffer.logInfo();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
