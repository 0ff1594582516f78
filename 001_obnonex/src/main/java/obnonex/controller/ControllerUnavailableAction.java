/*
 * Decides what happens when the controller cannot be reached. FAIL rethrows the exception, IGNORE
 * only logs its message as severe, and RETRY prompts the user with a retry message.
 * fromTextOrDefault picks an action from configuration text.
 */
package obnonex.controller;

import obnonex.Messages;
import obnonex.safezone.Logger;

public enum ControllerUnavailableAction {
    FAIL {
        @Override
        public void apply(Logger logger, ControllerMode controllerMode, ControllerException e) throws ControllerException {
            throw e;
        }
    },
    IGNORE {
        @Override
        public void apply(Logger logger, ControllerMode controllerMode, ControllerException e) throws ControllerException {
            logger.severe(e.getMessage());
        }
    },
    RETRY {
        @Override
        public void apply(Logger logger, ControllerMode controllerMode, ControllerException e) throws ControllerException {
            logger.prompt(Messages.controllerUnavailableRetry(controllerMode));
        }
    };

    private static final ControllerUnavailableAction DEFAULT_ACTION = FAIL;

    /**
     * Matching ignores case, so retry gives RETRY. Null, empty or unknown text, such as skip,
     * falls back to FAIL.
     */
    public static ControllerUnavailableAction fromTextOrDefault(String text) {
        for (ControllerUnavailableAction value : ControllerUnavailableAction.values()) {
            if (value.name().equalsIgnoreCase(text)) {
                return value;
            }
        }
        return DEFAULT_ACTION;
    }

    public abstract void apply(Logger logger, ControllerMode controllerMode, ControllerException e) throws ControllerException;
}
