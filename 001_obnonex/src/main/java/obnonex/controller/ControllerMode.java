/*
 * Holds the display labels for the connected controller and the API version currently in use,
 * which setControllerApi can switch later. One factory chooses the portal on V2; the other chooses
 * the management console on the legacy API.
 */
package obnonex.controller;

import obnonex.Messages;
import obnonex.safezone.Logger;

public class ControllerMode {
    private final Logger logger;
    private final String label;
    private final String controllerLabel;
    private ControllerApi controllerApi;

    public ControllerMode(Logger logger, String label, String controllerLabel, ControllerApi initialApiVersion) {
        this.logger = logger;
        this.label = label;
        this.controllerLabel = controllerLabel;
        // This must come after the logger is assigned, because the setter logs. A null version
        // fails inside the setter on getLabel.
        setControllerApi(initialApiVersion);
        logger.info(Messages.selectedControllerApi(label, controllerApi));
    }

    public ControllerApi getControllerApi() {
        return controllerApi;
    }

    public void setControllerApi(ControllerApi version) {
        logger.debug("ControllerApi set to " + version.getLabel());
        controllerApi = version;
    }

    public String controllerLabel() {
        return controllerLabel;
    }

    public String label() {
        return label;
    }

    public static ControllerMode portalController(Logger logger) {
        // The portal uses the same label for both label fields.
        return new ControllerMode(logger, Messages.LABEL_WEB_PORTAL, Messages.LABEL_WEB_PORTAL, ControllerApi.V2);
    }

    public static ControllerMode managementConsoleController(Logger logger) {
        return new ControllerMode(logger, Messages.LABEL_MANAGEMENT_CONSOLE, Messages.LABEL_CONTROLLER, ControllerApi.LEGACY_UNVERSIONED);
    }
}
