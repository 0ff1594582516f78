package obnonex.controller;

import obnonex.controller.messages.EventWriteStatus;
import obnonex.controller.status.AgentStatus;
import obnonex.events.EventsDispatcher;
import obnonex.safezone.Logger;

class SecurityEventsJob implements Runnable {
  private final Logger logger;
  private final AgentStatus agentStatus;
  private final EventsDispatcher eventsDispatcher;
  private final ControllerDaemon daemon;

  SecurityEventsJob(Logger logger, AgentStatus agentStatus, EventsDispatcher eventsDispatcher,
                    PollInterval pollInterval) {
    this.logger = logger;
    this.agentStatus = agentStatus;
    this.eventsDispatcher = eventsDispatcher;
    this.daemon = new ConstantPollIntervalDaemon(pollInterval);
  }

  void runAsDaemon() {
    daemon.start(this);
  }

  public void run() {
    try {
      eventsDispatcher.sendSecurityEvents();
      agentStatus.setEventWriteStatus(EventWriteStatus.OK);
    } catch (Exception e) {
      // the batch stays buffered and is sent again on the next run
      agentStatus.setEventWriteStatus(EventWriteStatus.FAILED);
      logger.debug("Security events not sent: " + e.getMessage());
      logger.debugStackTrace(e);
    }
  }
}
