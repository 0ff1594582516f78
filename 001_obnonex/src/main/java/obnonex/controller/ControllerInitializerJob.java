/*
 * Retries registration with the management console at a constant poll interval until one attempt
 * succeeds. It then shuts its own daemon down so no further attempts run.
 */
package obnonex.controller;

import obnonex.safezone.Logger;

class ControllerInitializerJob implements Runnable {
    private final Logger logger;
    private final ControllerInitializer controllerInitializer;
    private final ControllerDaemon daemon;

    ControllerInitializerJob(Logger logger,
                             ControllerInitializer controllerInitializer,
                             PollInterval pollInterval) {
        this.logger = logger;
        this.controllerInitializer = controllerInitializer;
        daemon = new ConstantPollIntervalDaemon(pollInterval);
    }

    void runAsDaemon() {
        daemon.start(this);
    }

    public void run() {
        try {
            ControllerException controllerUnavailableException = null;
            try {
                controllerInitializer.registerWithManagementConsole();
            } catch (ControllerException controllerException) {
                // The ControllerException is kept instead of rethrown, which leaves the daemon
                // running so the next tick tries again.
                controllerUnavailableException = controllerException;
            }

            if (controllerUnavailableException == null) {
                daemon.shutdown();
            }
        } catch (Throwable t) {
            // Catching every Throwable keeps the repeating schedule alive, because an exception
            // that escapes a fixed-delay task stops its later runs.
            logger.debugStackTrace(t);
        }
    }
}
