package obnonex.controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import obnonex.configuration.AgentConfiguration;
import obnonex.configuration.RuleConfigurationChangeNotifier;
import obnonex.connectivity.MessageTransporter;
import obnonex.controller.status.AgentStatus;
import obnonex.privileges.SimplePrivilegedContext;
import obnonex.safezone.Logger;

/**
 * Downloads the rules file from the controller when the node status asks for it and notifies the rules listeners.
 */
public class RuleController {
  private final Logger logger;
  private final AgentConfiguration agentConfiguration;
  private final AgentStatus agentStatus;
  private final NodeCredentials nodeCredentials;
  private final MessageTransporter transporter;
  private final RuleConfigurationChangeNotifier ruleConfigurationChangeNotifier;
  private final SimplePrivilegedContext privilegedContext;
  private final File rulesFile;

  public RuleController(Logger logger,
                        AgentConfiguration agentConfiguration,
                        AgentStatus agentStatus,
                        NodeCredentials nodeCredentials,
                        MessageTransporter transporter,
                        RuleConfigurationChangeNotifier ruleConfigurationChangeNotifier,
                        SimplePrivilegedContext privilegedContext,
                        File rulesFile) {
    this.logger = logger;
    this.agentConfiguration = agentConfiguration;
    this.agentStatus = agentStatus;
    this.nodeCredentials = nodeCredentials;
    this.transporter = transporter;
    this.ruleConfigurationChangeNotifier = ruleConfigurationChangeNotifier;
    this.privilegedContext = privilegedContext;
    this.rulesFile = rulesFile;
  }

  public boolean isConfigurationRefreshRequired() {
    return agentStatus.getInternalNodeStatus().isConfigurationRefreshRequired();
  }

  public void refreshConfigurationIfNeeded() throws ControllerException {
    if (isConfigurationRefreshRequired()) {
      refreshConfiguration();
    }
  }

  public void refreshConfiguration() throws ControllerException {
    if (!agentStatus.tryBeginRuleDownload()) {
      return;
    }
    // download next to the rules file, then replace it in one step so readers never see a partial file
    File download = new File(rulesFile.getAbsolutePath() + ".download");
    privilegedContext.startPrivilegedContext();
    try {
      transporter.fetchRulesToFile(nodeCredentials, agentConfiguration.getControllerApi(), nodeCredentials.getId(),
                                   download);
      Files.move(download.toPath(), rulesFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                 StandardCopyOption.ATOMIC_MOVE);
      logger.debug("Rules written to " + rulesFile.getAbsolutePath());
    } catch (IOException ioe) {
      download.delete();
      throw new ControllerException("Failure while downloading Security Rules: " + ioe.getMessage(), ioe);
    } finally {
      privilegedContext.endPrivilegedContext();
      agentStatus.finishRuleDownload();
    }
    ruleConfigurationChangeNotifier.notifyRulesChange();
  }
}
