/*
 * Sends a periodic node status report through its own NodeStatusDaemon. Each run reports the
 * status together with the events buffer usage, then lets the rule controller refresh its
 * configuration if needed. A countdown decides, run by run, whether the container fingerprint is
 * included.
 */
package obnonex.controller;

import obnonex.configuration.ControllerConfiguration;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.controller.status.NodeStatusSynchronizer;
import obnonex.events.HostEvents;
import obnonex.safezone.Logger;

public class NodeStatusJob implements Runnable {
  private final Logger logger;
  private final NodeStatusSynchronizer nodeStatusSynchronizer;
  private final HostEvents hostEvents;
  private final NodeCredentials nodeCredentials;
  private final RuleController controller;
  private final NodeStatusDaemon daemon;
  private final ControllerConfiguration.InstanceIdentityConfiguration instanceIdentityConfiguration;

  // the container fingerprint is included only in the second status update
  private int includeContainerFingerprintCountdown = 2;

  public NodeStatusJob(Logger logger,
                       NodeStatusSynchronizer nodeStatusSynchronizer,
                       HostEvents hostEvents,
                       NodeCredentials nodeCredentials,
                       RuleController controller,
                       NodeStatusJobConfiguration configuration,
                       ControllerConfiguration.InstanceIdentityConfiguration instanceIdentityConfiguration) {
    this.logger = logger;
    this.nodeStatusSynchronizer = nodeStatusSynchronizer;
    this.hostEvents = hostEvents;
    this.controller = controller;
    this.nodeCredentials = nodeCredentials;
    this.instanceIdentityConfiguration = instanceIdentityConfiguration;
    this.daemon = new NodeStatusDaemon(logger, configuration);
  }

  public void runAsDaemon() {
    this.daemon.start(this);
  }

  public void run() {
    // The decrement stops at -1. Run 1 lowers the count to 1 (MINIMAL), run 2 lowers it to 0
    // (WITH_CONTAINER_FINGERPRINT), and run 3 lowers it to -1 (MINIMAL). It then stays at -1, so
    // it never wraps around or reaches 0 again.
    if (includeContainerFingerprintCountdown > -1) {
      includeContainerFingerprintCountdown--;
    }
    try {
      nodeStatusSynchronizer.checkNodeStatus(nodeCredentials,
              (includeContainerFingerprintCountdown == 0
                      ? NodeStatusRequestMessageFormat.WITH_CONTAINER_FINGERPRINT
                      : NodeStatusRequestMessageFormat.MINIMAL),
              hostEvents.getEventsBufferUsage());

      // Runs only if the status check returned normally; an exception there skips the refresh for
      // this run.
      controller.refreshConfigurationIfNeeded();
    } catch (Exception ce) {
      logger.debug(ce.getMessage());
      logger.debugStackTrace(ce);
    }
  }
}
