/*
 * Connects an agent to its controller, which is either a web portal or a management console,
 * registers the node, waits until the node is assigned to an application, and then starts
 * background jobs for node status, rules and security events. The static entry point builds the
 * controller mode, agent configuration and agent status, then calls the private constructor, which
 * builds the network services, the node status synchronizer and the starting credentials. It then
 * runs registerWithManagementConsole followed by testEventsConnectivity; a ControllerException
 * from either goes to the configured unavailable action, and RETRY hands this same instance to a
 * ControllerInitializerJob. Two pieces of state are shared: the nodeCredentials field, which
 * register() replaces, and the InternalNodeStatus inside agentStatus, which every status check
 * updates and the verify methods read. Registration must come before the assignment wait, because
 * each status check sends the current credentials.
 */
package obnonex.controller;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import obnonex.ArmrInfo;
import obnonex.Messages;
import obnonex.Product;
import obnonex.apip.RemoteDiscoveryListener;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.configuration.AgentConfiguration;
import obnonex.configuration.ControllerConfiguration;
import obnonex.configuration.JreConfiguration;
import obnonex.configuration.RuleConfigurationChangeNotifier;
import obnonex.configuration.SimpleAgentIdentity;
import obnonex.configuration.TrustStoreConfiguration;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.ElasticsearchTransporter;
import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.RelayStarter;
import obnonex.connectivity.RemoteApi;
import obnonex.connectivity.SSLUtils;
import obnonex.connectivity.api.SecurityEventFormats;
import obnonex.connectivity.aws.Tls12Utils;
import obnonex.connectivity.event.ElasticsearchEventSender;
import obnonex.connectivity.event.EventSender;
import obnonex.connectivity.event.JsonEventSender;
import obnonex.connectivity.http.ApiConnectionTarget;
import obnonex.connectivity.http.CustomTrustSslSocketFactory;
import obnonex.connectivity.http.HttpApiHandle;
import obnonex.connectivity.http.configuration.HttpEndpointConfiguration;
import obnonex.connectivity.mc.MCRemoteApi;
import obnonex.connectivity.portal.PortalRemoteApi;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.controller.messages.RegisterNodeRequestMessage;
import obnonex.controller.messages.RegisterNodeRequestMessageV1;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;
import obnonex.controller.status.AgentStatus;
import obnonex.controller.status.InternalNodeStatus;
import obnonex.controller.status.NodeStatusSynchronizer;
import obnonex.events.EventBufferUsage;
import obnonex.events.EventsDispatcher;
import obnonex.events.EventsDispatcherConfiguration;
import obnonex.events.HostEvents;
import obnonex.localfs.LocalPropertyFilesEditor;
import obnonex.privileges.SimplePrivilegedContext;
import obnonex.properties.Encryption;
import obnonex.safezone.Logger;

/**
 * Initializes the communication with a controller.
 */
public class ControllerInitializer {
  private final Logger logger;
  private final AgentConfiguration agentConfiguration;
  private final NetworkServices networkServices;
  /**
   * Read on two paths: the static entry point applies it to any registration failure, and
   * testEventsConnectivity runs its test only when this is FAIL.
   */
  private final ControllerUnavailableAction controllerUnavailableAction;
  /**
   * May be null; configureApiDiscoveryTransportAndParameters then skips the API discovery wiring
   * entirely.
   */
  private final RemoteDiscoveryListener remoteApiDiscoveryListener;

  private final AgentStatus agentStatus;
  /**
   * Built once in the constructor around the message transporter. The initial check, the
   * assignment polling and the NodeStatusJob all go through it, and each call updates agentStatus.
   */
  private final NodeStatusSynchronizer nodeStatusSynchronizer;

  /**
   * Not final: it starts as the merged start-up or persisted credentials and register() replaces
   * it. The RuleController, NodeStatusJob and EventsDispatcher receive whatever value it holds
   * when registerWithManagementConsole reaches them.
   */
  private NodeCredentials nodeCredentials;
  private final HostEvents hostEvents;
  private final RuleConfigurationChangeNotifier ruleConfigurationChangeNotifier;
  private final SimplePrivilegedContext privilegedContext;
  private final ControllerConfiguration controllerConfiguration;
  private final Encryption encryption;

  /**
   * Creates the configuration to communicate with a controller, tests it, and then starts
   * the sending of the node status and the receiving of rules updates.  If the initial
   * communication with the controller fails, the configured controller unavailable action
   * is applied and, when that action is to retry, a background job is started that keeps
   * trying to connect to the controller.
   *
   * @param product             - the Obnonex product in use
   * @param armrInfo            technical information on the detected RTE
   * @param valvirelVersion    the version of the valvirel in use.
   * @param args                the arguments used to launch the application
   * @param hostEvents          - the security events produced by the agent
   * @param apiDiscoveryStatus  - the status for API discovery
   * @param ruleChangeNotifier  -the notifier of rules changes
   * @param remoteApiDiscoveryListener - the listener for remote API discovery
   * @param agentIdentity       - agent identity
   * @param privilegedContext   - a privileged context to run privileged operations
   * @param controllerConfiguration - the configuration for the controller
   * @param logger              - to log progress or error messages
   * @param eventsDispatcherConfiguration  configuration for the events dispatcher.
   */
  public static void initializeCommunicationWithMC(Product product,
                                                   ArmrInfo armrInfo,
                                                   String valvirelVersion,
                                                   String args,
                                                   HostEvents hostEvents,
                                                   SimpleDiscoveryRequestStatus apiDiscoveryStatus,
                                                   RuleConfigurationChangeNotifier ruleChangeNotifier,
                                                   RemoteDiscoveryListener remoteApiDiscoveryListener,
                                                   SimpleAgentIdentity agentIdentity,
                                                   SimplePrivilegedContext privilegedContext,
                                                   ControllerConfiguration controllerConfiguration,
                                                   Logger logger,
                                                   EventsDispatcherConfiguration eventsDispatcherConfiguration,
                                                   Encryption encryption)
      throws ControllerException   {
    // The single args string becomes a one-element array, so ApplicationFingerprint sees exactly
    // one argument even when the string contains spaces.
    ControllerInitializer.initializeCommunicationWithMC(product,
                                                        armrInfo,
                                                        valvirelVersion,
                                                        new String[]{args},
                                                        hostEvents,
                                                        apiDiscoveryStatus,
                                                        ruleChangeNotifier,
                                                        remoteApiDiscoveryListener,
                                                        agentIdentity,
                                                        privilegedContext,
                                                        controllerConfiguration,
                                                        logger,
                                                        eventsDispatcherConfiguration,
                                                        encryption);
  }

  /**
   * Creates the configuration to communicate with a controller, tests it, and then starts
   * the sending of the node status and the receiving of rules updates.  If the initial
   * communication with the controller fails, the configured controller unavailable action
   * is applied and, when that action is to retry, a background job is started that keeps
   * trying to connect to the controller.
   *
   * @param product             - the Obnonex product in use
   * @param armrInfo            technical information on the detected RTE
   * @param valvirelVersion    the version of the valvirel in use.
   * @param args                the arguments used to launch the application
   * @param hostEvents          - the security events produced by the agent
   * @param apiDiscoveryStatus  - the status for API discovery
   * @param ruleChangeNotifier  -the notifier of rules changes
   * @param remoteApiDiscoveryListener - the listener for remote API discovery
   * @param agentIdentity       - agent identity
   * @param privilegedContext   - a privileged context to run privileged operations
   * @param controllerConfiguration - the configuration for the controller
   * @param logger              - to log progress or error messages
   * @param eventsDispatcherConfiguration  configuration for the events dispatcher.
   */
  public static void initializeCommunicationWithMC(Product product,
                                                   ArmrInfo armrInfo,
                                                   String valvirelVersion,
                                                   String[] args,
                                                   HostEvents hostEvents,
                                                   SimpleDiscoveryRequestStatus apiDiscoveryStatus,
                                                   RuleConfigurationChangeNotifier ruleChangeNotifier,
                                                   RemoteDiscoveryListener remoteApiDiscoveryListener,
                                                   SimpleAgentIdentity agentIdentity,
                                                   SimplePrivilegedContext privilegedContext,
                                                   ControllerConfiguration controllerConfiguration,
                                                   Logger logger,
                                                   EventsDispatcherConfiguration eventsDispatcherConfiguration,
                                                   Encryption encryption)
      throws ControllerException {

    // The same usesPortal flag later picks the portal or management console network services and
    // the JSON or Elasticsearch event sender, so all three always agree.
    ControllerMode controllerMode =
        controllerConfiguration.getNetworkConfiguration().usesPortal() ?
            ControllerMode.portalController(logger) : ControllerMode.managementConsoleController(logger);

    AgentConfiguration agentConfiguration =
        AgentConfiguration.make(apiDiscoveryStatus,
                                new ApplicationFingerprint(args),
                                product,
                                armrInfo,
                                valvirelVersion,
                                agentIdentity,
                                controllerMode,
                                eventsDispatcherConfiguration);

    // The listener given here is the same one the instance later wires to the events transport,
    // and it may be null.
    AgentStatus agentStatus = AgentStatus.make(logger, remoteApiDiscoveryListener);

    // The TLS check runs only for the portal and only logs a message; it never stops
    // initialization.
    if (controllerConfiguration.getNetworkConfiguration().usesPortal()) {
      verifyJdkHasTlsV1_2(logger);
    }

    ControllerUnavailableAction controllerUnavailableAction = controllerConfiguration.getControllerUnavailableAction();
    // The constructor is outside the try below, so a ControllerException it throws (for example
    // from trust store loading) goes straight to the caller. In that case the unavailable action
    // is not applied and no retry job starts.
    ControllerInitializer controllerInitializer = new ControllerInitializer(
        logger,
        product,
        controllerUnavailableAction,
        hostEvents,
        remoteApiDiscoveryListener,
        ruleChangeNotifier,
        agentConfiguration,
        agentStatus,
        privilegedContext,
        controllerConfiguration,
        encryption);

    // The events test runs only if registration, the assignment wait and the job start-up all
    // completed without an exception.
    try {
      controllerInitializer.registerWithManagementConsole();
      controllerInitializer.testEventsConnectivity();
    } catch (ControllerException error) {
      // The action receives the failure together with the controller mode; only for RETRY is a
      // daemon job started, holding this initializer and a five-second poll interval.
      controllerUnavailableAction.apply(logger, agentConfiguration.getControllerMode(), error);
      if (ControllerUnavailableAction.RETRY.equals(controllerUnavailableAction)) {
        new ControllerInitializerJob(logger,
                                     controllerInitializer,
                                     PollInterval.EVERY_FIVE_SECONDS)
            .runAsDaemon();
      }
    }
  }

  /**
   * Acts only on Java 7 or earlier. There it logs info when TLS 1.2 is available and a warning
   * otherwise; on newer runtimes it does nothing.
   */
  private static void verifyJdkHasTlsV1_2(Logger logger) {
    if (JreConfiguration.isJava7Minus()) {
      if (Tls12Utils.isTls12Supported()) {
        logger.info(Messages.JDK_7_MINUS_TLS_V_1_2_ENFORCED);
      } else {
        logger.warning(Messages.TLS_V_1_2_NOT_SUPPORTED);
      }
    }
  }

  /**
   * The order matters. Network services come first because the synchronizer needs their message
   * transporter. The node-status listener is attached before any status check, so a deleted status
   * from the very first check already suspends events. Credentials are resolved last.
   */
  private ControllerInitializer(Logger logger,
                                Product product,
                                ControllerUnavailableAction controllerUnavailableAction,
                                HostEvents hostEvents,
                                RemoteDiscoveryListener remoteApiDiscoveryListener,
                                RuleConfigurationChangeNotifier ruleChangeNotifier,
                                AgentConfiguration agentConfiguration,
                                AgentStatus agentStatus,
                                SimplePrivilegedContext privilegedContext,
                                ControllerConfiguration controllerConfiguration,
                                Encryption encryption)
      throws ControllerException {
    this.logger = logger;
    this.agentConfiguration = agentConfiguration;
    this.agentStatus = agentStatus;
    this.controllerUnavailableAction = controllerUnavailableAction;
    this.remoteApiDiscoveryListener = remoteApiDiscoveryListener;
    this.hostEvents = hostEvents;
    this.ruleConfigurationChangeNotifier = ruleChangeNotifier;
    this.privilegedContext = privilegedContext;
    this.controllerConfiguration = controllerConfiguration;
    this.encryption = encryption;

    // For a management console this call also starts the relay, so constructing an instance has
    // that side effect.
    this.networkServices = createNetworkServices(logger,
                                                 controllerConfiguration.getNetworkConfiguration(),
                                                 privilegedContext);

    MessageTransporter messageTransporter = networkServices.getMessageTransporter();

    // Links event flow to node status through a listener; see linkEventStatusToNodeStatus for the
    // rule.
    linkEventStatusToNodeStatus(hostEvents, agentStatus.getInternalNodeStatus());
    nodeStatusSynchronizer = new NodeStatusSynchronizer(logger,
                                                        agentConfiguration,
                                                        agentStatus,
                                                        messageTransporter,
                                                        controllerConfiguration.getRulesFile(),
                                                        controllerConfiguration.getNodeFingerprint());

    // Both sources are merged here, so the id placed in the identity below can still be one that
    // isNodeIdValid rejects; registerNode overwrites it after a registration.
    nodeCredentials = getInitialCredentials(logger,
                                            controllerConfiguration.getStartUpCredentials(),
                                            controllerConfiguration.getInstanceIdentityFile(),
                                            encryption);

    agentConfiguration.getIdentity().setId(nodeCredentials.getId());

  }

  /**
   * Without a valid node id, registration is required and the controller is not contacted. With
   * one, a minimal status check refreshes the internal status, which may throw if the node is
   * unauthorized or deleted. The refreshed status flag then decides.
   */
  private boolean isRegistrationRequired() throws ControllerException {
    if (nodeCredentials.isNodeIdValid()) {
      checkInitialNodeStatus();
      return agentStatus.getInternalNodeStatus().isRegistrationRequired();
    } else {
      return true;
    }
  }

  /**
   * Sends the registration request with AGENT_NOT_REGISTERED authentication and stores the
   * returned id and password. An SSLException on the current destination starts a failover over
   * all destinations. Every IOException that escapes, including a rethrown SSLException, is
   * wrapped as a ControllerException by the outer catch.
   */
  private NodeCredentials register() throws ControllerException {
    try {
      // The container home is always sent as null from here.
      String containerHome = null;
      String controllerKey = controllerConfiguration.getControllerKey();
      // ControllerApi.V2 selects RegisterNodeRequestMessageV1; every other API value uses
      // RegisterNodeRequestMessage. Both are given the same eight values.
      RequestMessage requestMessage =
          ControllerApi.V2.equals(agentConfiguration.getControllerApi()) ?
              new RegisterNodeRequestMessageV1(agentConfiguration.getProduct(),
                                               agentConfiguration.getArmrInfo(),
                                               agentConfiguration.getValvirelVersion(),
                                               agentConfiguration.getApplicationFingerprint(),
                                               controllerConfiguration.getNodeFingerprint(),
                                               containerHome,
                                               controllerKey,
                                               agentConfiguration.getIdentity().getName()
              ) :
              new RegisterNodeRequestMessage(agentConfiguration.getProduct(),
                                             agentConfiguration.getArmrInfo(),
                                             agentConfiguration.getValvirelVersion(),
                                             agentConfiguration.getApplicationFingerprint(),
                                             controllerConfiguration.getNodeFingerprint(),
                                             containerHome,
                                             controllerKey,
                                             agentConfiguration.getIdentity().getName());

      logger.debug("register() = " + requestMessage);

      RegisterNodeResponseMessage registrationResponse = null;
      try {
        registrationResponse = networkServices.getMessageTransporter().registerNode(
            BasicAuthentication.AGENT_NOT_REGISTERED,
            agentConfiguration.getControllerApi(),
            requestMessage);
      } catch (SSLException sslException) {
        // With zero or one destination there is nothing else to try, so the SSL error is rethrown
        // and ends up wrapped by the outer IOException handler.
        ApiConnectionTarget controllerApiTarget = networkServices.getControllerTarget();
        int totalDestinations = controllerApiTarget.getDestinationCount();
        if (totalDestinations <= 1) {
          throw sslException;
        }
        // Tries every destination from index 0, including the one that just failed, and ignores
        // SSL and I/O errors. The first non-null response stops the loop and leaves the target on
        // that index. For example, with three destinations where 0 fails and 1 answers, the
        // current destination stays 1.
        for (int destination = 0; destination < totalDestinations; destination++) {
          controllerApiTarget.setCurrentDestination(destination);
          try {
            registrationResponse = networkServices.getMessageTransporter().registerNode(
                BasicAuthentication.AGENT_NOT_REGISTERED,
                agentConfiguration.getControllerApi(),
                requestMessage);
            if (registrationResponse != null) {
              break;
            }
          } catch (SSLException ignore) {
          } catch (IOException ignore) {
          }
        }
        // Every destination failed or returned null, so the error carries only the controller
        // label and no cause.
        if (registrationResponse == null) {
          throw new ControllerException("Failure while trying to register an Agent with " +
                                        agentConfiguration.getControllerLabel() + ".");
        }
      }
      // A response without a node id is reported as the controller being unreachable, naming the
      // destination that answered.
      if (!registrationResponse.isNodeIdSet()) {
        throw new ControllerException(Messages.controllerUnreachableExceptionMessage(agentConfiguration.getControllerMode(),
                                                                                     networkServices.getControllerTarget().getCurrentDestination()));
      }
      // The field is replaced before the status is marked as registered, and the same object is
      // returned so registerNode can save it.
      nodeCredentials = new NodeCredentials(registrationResponse.getNodeIdString(), registrationResponse.getPassword());
      agentStatus.getInternalNodeStatus().onSuccessfulRegistration();
    } catch (IOException ioe) {
      throw new ControllerException("Failure while trying to register an Agent: " + ioe.getMessage(), ioe);
    }
    return nodeCredentials;
  }

  /**
   * Performs a minimal status check, then rejects unauthorized or deleted nodes. On an SSL error
   * it fails over between destinations the same way register() does.
   */
  private void checkInitialNodeStatus() throws ControllerException {
    try {
      nodeStatusSynchronizer.checkNodeStatus(nodeCredentials,
                                             NodeStatusRequestMessageFormat.MINIMAL,
                                             EventBufferUsage.none());
      verifyNodeAuthorized();
    } catch (SSLException sslException) {
      ApiConnectionTarget controllerApiTarget = networkServices.getControllerTarget();
      int totalDestinations = controllerApiTarget.getDestinationCount();
      // With a single destination the SSL error becomes a ControllerException that keeps the
      // original message and cause.
      if (totalDestinations <= 1) {
        throw new ControllerException("Failure while retrieving Instance status from " +
                                      agentConfiguration.getControllerLabel() + ": " +
                                      sslException.getMessage(),
                                      sslException);
      }
      // Each destination is tried from index 0; the method returns as soon as one check completes,
      // leaving that destination current. Errors on individual destinations are ignored.
      for (int destination = 0; destination < totalDestinations; destination++) {
        controllerApiTarget.setCurrentDestination(destination);
        try {
          nodeStatusSynchronizer.checkNodeStatus(nodeCredentials,
                                                 NodeStatusRequestMessageFormat.MINIMAL,
                                                 EventBufferUsage.none());
          return;
        } catch (SSLException ignore) {
        } catch (IOException ignore) {
        }
      }
      // Reached only when every destination failed.
      throw new ControllerException("Failure while retrieving Instance status from " +
                                    agentConfiguration.getControllerLabel() + ".");
    } catch (IOException ioe) {
      throw new ControllerException("Failure while retrieving Instance status from " +
                                    agentConfiguration.getControllerLabel() + ": " +
                                    ioe.getMessage(),
                                    ioe);
    }
  }

  /**
   * If the start-up credentials are fully valid they are used and the file is not read. Otherwise
   * the credentials are loaded from the identity file and merged field by field, with a valid
   * start-up value taking priority. For example, a valid start-up id with an invalid password
   * gives that id plus the password from the file.
   */
  private static NodeCredentials getInitialCredentials(Logger logger,
                                                       NodeCredentials baseCredentials,
                                                       File credentialFile,
                                                       Encryption encryption) {
    if (baseCredentials.areValid()) {
      return baseCredentials;
    } else {
      NodeCredentials persistedCredentials =
          LocalPropertyFilesEditor.loadNodeCredentials(logger, encryption, credentialFile);
      String nodeId = baseCredentials.isNodeIdValid() ? baseCredentials.getId() : persistedCredentials.getId();
      String password = baseCredentials.isPasswordValid() ? baseCredentials.getPassword() : persistedCredentials.getPassword();
      return new NodeCredentials(nodeId, password);
    }
  }

  /**
   * Returns this agent configuration.
   *
   * @return this agent configuration.
   */
  public AgentConfiguration getAgentConfiguration() {
    return agentConfiguration;
  }

  /**
   * Only the FAIL action triggers a test. An I/O failure is not thrown from here; it is wrapped
   * and passed to apply, which decides the outcome. With any other action no connection is
   * attempted.
   */
  void testEventsConnectivity() throws ControllerException {
    if (ControllerUnavailableAction.FAIL.equals(controllerUnavailableAction)) {
      try {
        networkServices.getEventsTransporter().testConnectivity();
      } catch (IOException exception) {
        ControllerException problem =
            new ControllerException(Messages.eventsConnectivityTestFailed(exception.getMessage()));
        controllerUnavailableAction.apply(logger, agentConfiguration.getControllerMode(), problem);
      }
    }
  }

  /**
   * Steps run in a fixed order: ensure credentials, block until assigned, build the RuleController
   * with the credentials then current, refresh rules if needed, and only then start the status and
   * events jobs. A ControllerException at any step skips the remaining steps, so no jobs start.
   */
  void registerWithManagementConsole() throws ControllerException {
    logger.debug("Management Console configured.");
    registerNode();
    waitUntilAssignedToApp();
    RuleController ruleController = new RuleController(logger,
                                                      agentConfiguration,
                                                      agentStatus,
                                                      nodeCredentials,
                                                      networkServices.getMessageTransporter(),
                                                      ruleConfigurationChangeNotifier,
                                                      privilegedContext,
                                                      controllerConfiguration.getRulesFile());
    refreshConfigurationIfNeeded(ruleController);
    startSendingNodeStatus(ruleController);
    startSendingSecurityEvents();
    configureApiDiscoveryTransportAndParameters();
  }

  /**
   * The API discovery controller shares the events transporter with the security events sender.
   * The node id is pushed into the agent configuration only when a listener exists.
   */
  private void configureApiDiscoveryTransportAndParameters() {
    if (remoteApiDiscoveryListener == null) {
      return;
    }
    ApiDiscoveryController controller = new ApiDiscoveryController(networkServices.getEventsTransporter());
    remoteApiDiscoveryListener.setEventTransport(controller);
    AgentConfiguration.updateNodeId(agentConfiguration, nodeCredentials.getId());
  }

  /**
   * Runs as a daemon, so it does not keep the JVM alive. It reuses the same synchronizer and
   * credentials as the initial checks, and the rule controller handles rule changes reported by
   * status.
   */
  private void startSendingNodeStatus(RuleController ruleController) {
    new NodeStatusJob(logger,
                      nodeStatusSynchronizer,
                      hostEvents,
                      nodeCredentials,
                      ruleController,
                      agentConfiguration.getNodeStatusJobConfiguration(),
                      controllerConfiguration.getInstanceIdentityConfiguration())
        .runAsDaemon();
  }

  /**
   * The dispatcher is tagged with the node id held at this point, and the job polls every five
   * seconds.
   */
  private void startSendingSecurityEvents() throws ControllerException {
    EventSender eventSender = createEventSender(controllerConfiguration.getNetworkConfiguration());
    EventsDispatcher eventsDispatcher =
        new EventsDispatcher(eventSender,
                             hostEvents,
                             agentConfiguration.getEventDispatcherConfiguration(),
                             nodeCredentials.getId());
    new SecurityEventsJob(logger,
                          agentStatus,
                          eventsDispatcher,
                          PollInterval.EVERY_FIVE_SECONDS)
        .runAsDaemon();
  }

  /**
   * The portal receives JSON events. A management console receives Elasticsearch events in an
   * index whose name has passed getValidIndexName.
   */
  private EventSender createEventSender(ControllerConfiguration.NetworkConfiguration networkConfiguration)
      throws ControllerException {
    EventsTransporter eventsTransporter = networkServices.getEventsTransporter();
    if (networkConfiguration.usesPortal()) {
      return new JsonEventSender(eventsTransporter, logger);
    } else {
      ControllerConfiguration.ManagementConsoleConnectionConfiguration mcConfiguration =
          networkConfiguration.getManagementConsoleConfiguration();
      String indexName = ElasticsearchTransporter.getValidIndexName(mcConfiguration.getIndexName());
      // Only the LEGACY_UNVERSIONED API gets the legacy event format; every other API value gets
      // V1.
      SecurityEventFormats.EventFormat eventsFormat =
          ControllerApi.LEGACY_UNVERSIONED.equals(agentConfiguration.getControllerApi()) ?
              SecurityEventFormats.LEGACY_FORMAT : SecurityEventFormats.V1;
      return new ElasticsearchEventSender(eventsTransporter, logger, indexName, eventsFormat);
    }
  }

  /**
   * The prompts appear only when a refresh is required, one before the blocking refresh and one
   * after it.
   */
  private void refreshConfigurationIfNeeded(RuleController ruleController)
      throws ControllerException {
    if (ruleController.isConfigurationRefreshRequired()) {
      logger.prompt(Messages.newInstanceAwaitingRules(agentConfiguration.getControllerMode()));
      ruleController.refreshConfiguration();
      logger.prompt(Messages.NEW_INSTANCE_APPLIER_RULES);
    }
  }

  /**
   * The prompt is shown once, before polling, only if the node is neither assigned nor deleted.
   * Each loop check is a full status request with the node fingerprint. A deleted node ends the
   * wait, while unauthorized or unregistered states and I/O errors end it by throwing. Note that
   * the first condition here and the first loop condition each send a request.
   */
  private void waitUntilAssignedToApp() throws ControllerException {
    if (!isNodeAssignedToApplication() && !agentStatus.getInternalNodeStatus().isNodeDeleted()) {
      logger.prompt(Messages.instanceNeedAcknowledge(controllerConfiguration.getNetworkConfiguration().usesPortal(),
                                                     networkServices.getControllerTarget().getCurrentDestination()));
    }
    while (!isNodeAssignedToApplication() && !agentStatus.getInternalNodeStatus().isNodeDeleted()) {
      sleep();
    }
  }

  /**
   * An interrupt only shortens the current pause; the interrupted flag is not restored and the
   * waiting loop continues.
   */
  private void sleep() {
    try {
      Thread.sleep(PollInterval.RETRY_INTERVAL_DURING_REGISTRATION_MS);
    } catch (InterruptedException ignore) {
    }
  }

  /**
   * After a registration, the new credentials are saved before the identity id changes, so a save
   * failure leaves the identity with the old id.
   */
  private void registerNode() throws ControllerException {
    if (isRegistrationRequired()) {
      logger.prompt(Messages.newInstanceMessage(agentConfiguration.getControllerMode()));
      final NodeCredentials credentialsAfterRegistration = register();
      saveCredentials(credentialsAfterRegistration);
      agentConfiguration.getIdentity().setId(credentialsAfterRegistration.getId());
      logger.prompt(Messages.newInstanceId(credentialsAfterRegistration.getId()));
    }
  }

  /**
   * The privileged context is ended in the finally block, so it is closed even when saving fails.
   */
  private void saveCredentials(NodeCredentials nodeCredentials) throws ControllerException {
    File instanceObnonexPropertiesFile = controllerConfiguration.getInstanceIdentityFile();
    privilegedContext.startPrivilegedContext();
    try {
      LocalPropertyFilesEditor.saveNodeCredentials(logger,
                                                   encryption,
                                                   instanceObnonexPropertiesFile,
                                                   nodeCredentials);
    } catch (IOException ioe) {
      throw new ControllerException("Failure while saving configuration in " + instanceObnonexPropertiesFile + ": " +
                                    ioe.getMessage(),
                                    ioe);
    } finally {
      privilegedContext.endPrivilegedContext();
    }
  }

  /**
   * The status check must succeed first; the two verifications then throw for an unauthorized,
   * deleted or still unregistered node, and only after that is the assignment flag read.
   */
  private boolean isNodeAssignedToApplication()
      throws ControllerException {
    try {
      nodeStatusSynchronizer.checkNodeStatus(nodeCredentials,
                                             NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT,
                                             EventBufferUsage.none());
    } catch (IOException ioe) {
      throw new ControllerException("Failure while retrieving Instance status: " + ioe.getMessage(), ioe);
    }
    verifyNodeAuthorized();
    verifyRegistrationCompleted();
    return agentStatus.getInternalNodeStatus().isNodeAssignedToApplication();
  }

  /**
   * Unauthorized and deleted nodes are both reported as invalid credentials.
   */
  private void verifyNodeAuthorized() throws ControllerException {
    if (agentStatus.getInternalNodeStatus().isUnAuthorized() ||
        agentStatus.getInternalNodeStatus().isNodeDeleted()) {
      throw new ControllerException(Messages.invalidCredentialsExceptionMessage(agentConfiguration.getControllerMode()));
    }
  }

  private void verifyRegistrationCompleted() throws ControllerException {
    if (agentStatus.getInternalNodeStatus().isRegistrationRequired()) {
      throw new ControllerException(Messages.registrationWasNotCompletedExceptionMessage(agentConfiguration.getControllerMode()));
    }
  }

  /**
   * The choice follows usesPortal; only the management console path starts a relay.
   */
  private NetworkServices createNetworkServices(Logger logger,
                                                ControllerConfiguration.NetworkConfiguration networkConfiguration,
                                                SimplePrivilegedContext privilegedContext)
      throws ControllerException {

    return networkConfiguration.usesPortal() ?
        createPortalServices(logger,
                             networkConfiguration.getPortalConfiguration(),
                             privilegedContext) :
        createManagementConsoleServices(logger,
                                        networkConfiguration.getManagementConsoleConfiguration(),
                                        privilegedContext);
  }

  /**
   * The portal handle may hold several hosts, which is what gives the failover loops in register()
   * and checkInitialNodeStatus more than one destination.
   */
  private static NetworkServices createPortalServices(Logger logger,
                                                      ControllerConfiguration.PortalConnectionConfiguration portalConfiguration,
                                                      SimplePrivilegedContext privilegedContext)
      throws ControllerException {
    HttpApiHandle apiHandle = createConnectionToPortal(portalConfiguration);

    RemoteApi remoteApi = PortalRemoteApi.makeApi(logger,
                                                  apiHandle.getUrlFactory(),
                                                  portalConfiguration.getOrgId(),
                                                  Messages.LABEL_WEB_PORTAL,
                                                  portalConfiguration.getAwsKeys(),
                                                  privilegedContext,
                                                  portalConfiguration.useJavaHttpProxy()
    );
    return new NetworkServices(apiHandle.getConnectionTarget(),
                               remoteApi.messageTransporter,
                               remoteApi.eventTransporter);
  }

  private NetworkServices createManagementConsoleServices(Logger logger,
                                                          ControllerConfiguration.ManagementConsoleConnectionConfiguration
                                                              mcConfiguration,
                                                          SimplePrivilegedContext privilegedContext)
      throws ControllerException {
    // The controller and events endpoints each get their own handle, built with the same trust
    // store and proxy and HTTP flags.
    HttpApiHandle controllerHandle = createConnectionTo(logger,
                                                        mcConfiguration.getControllerConnection()
                                                            .getAgentTargetEndpoint(),
                                                        mcConfiguration.getTrustStoreConfiguration(),
                                                        mcConfiguration.useJavaHttpProxy(),
                                                        mcConfiguration.useSunNetHttp());
    HttpApiHandle elasticsearchHandle = createConnectionTo(logger,
                                                           mcConfiguration.getEventsConnection()
                                                               .getAgentTargetEndpoint(),
                                                           mcConfiguration.getTrustStoreConfiguration(),
                                                           mcConfiguration.useJavaHttpProxy(),
                                                           mcConfiguration.useSunNetHttp());
    // The Elasticsearch credentials are given to the API together with the events URL factory.
    RemoteApi remoteApi = MCRemoteApi.makeApi(logger,
                                              controllerHandle.getUrlFactory(),
                                              elasticsearchHandle.getUrlFactory(),
                                              mcConfiguration.getElasticsearchCredentials(),
                                              Messages.LABEL_CONTROLLER,
                                              privilegedContext,
                                              mcConfiguration.useJavaHttpProxy());
    // The relay starts after the API objects exist and uses the same trust store and both
    // connection configurations.
    RelayStarter.startRelay(logger,
                            mcConfiguration.getTrustStoreConfiguration(),
                            mcConfiguration.getRelayProperties(),
                            mcConfiguration.getControllerConnection(),
                            mcConfiguration.getEventsConnection());
    return new NetworkServices(controllerHandle.getConnectionTarget(),
                               remoteApi.messageTransporter,
                               remoteApi.eventTransporter);
  }

  /**
   * The destination list comes from createPortalControllerHosts, and the connection is secure or
   * not as the primary endpoint is.
   */
  private static HttpApiHandle createConnectionToPortal(ControllerConfiguration.PortalConnectionConfiguration 
                                                            portalConfiguration)
      throws ControllerException {
    HttpEndpointConfiguration portalEndpoint = portalConfiguration.getPortalEndpoint();
    List<String> portalHosts = createPortalControllerHosts(portalEndpoint,
        portalConfiguration.shouldGenerateAlternativeHostnames());
    ApiConnectionTarget apiTarget = new ApiConnectionTarget(Messages.LABEL_WEB_PORTAL, portalHosts);
    return HttpApiHandle.create(portalEndpoint.isSecure(),
                                apiTarget,
                                portalConfiguration.useJavaHttpProxy(),
                                portalConfiguration.useSunNetHttp());
  }

  private HttpApiHandle createConnectionTo(Logger logger,
                                           HttpEndpointConfiguration targetEndpoint,
                                           TrustStoreConfiguration trustStoreConfig,
                                           boolean useJavaHttpProxy,
                                           boolean useSunNetHttp)
      throws ControllerException {
    boolean isSecure = targetEndpoint.isSecure();
    String protocol = isSecure ? "https://" : "http://";
    String urlBase = protocol + targetEndpoint.getHost() + ":" + targetEndpoint.getPort();
    ApiConnectionTarget apiTargets = new ApiConnectionTarget(targetEndpoint.getLabel(), Collections.singletonList(urlBase));
    SSLSocketFactory sslSocketFactory = createSslSocketFactoryFor(logger, targetEndpoint, trustStoreConfig);
    // A null factory lets HttpApiHandle choose from isSecure alone; a non-null one is passed
    // through explicitly.
    return (sslSocketFactory == null) ?
        HttpApiHandle.create(isSecure, apiTargets, useJavaHttpProxy, useSunNetHttp) :
        HttpApiHandle.create(apiTargets, sslSocketFactory, useJavaHttpProxy, useSunNetHttp);
  }

  /**
   * There are three outcomes: a secure endpoint with a trust store gets a custom-trust factory, a
   * secure endpoint without one gets the shared controller factory, and an insecure endpoint gets
   * null.
   */
  private SSLSocketFactory createSslSocketFactoryFor(Logger logger,
                                                     HttpEndpointConfiguration targetEndpoint,
                                                     TrustStoreConfiguration trustStoreConfig)
      throws ControllerException {
    SSLSocketFactory sslSocketFactory;
    if (targetEndpoint.isSecure() && trustStoreConfig.getTrustStore() != null) {
      // Each key or algorithm failure becomes a ControllerException; thrown from the constructor,
      // it bypasses the unavailable action.
      try {
        sslSocketFactory = CustomTrustSslSocketFactory.create(logger,
                                                              trustStoreConfig.getTrustStore(),
                                                              trustStoreConfig.getTrustStorePassword());
      } catch (KeyManagementException e) {
        throw new ControllerException(e.getMessage(), e);
      } catch (KeyStoreException e) {
        throw new ControllerException(e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
        throw new ControllerException(e.getMessage(), e);
      }
    } else {
      // An insecure endpoint that still names a trust store is only logged, and the trust store is
      // ignored.
      if (!targetEndpoint.isSecure() && trustStoreConfig.getTrustStore() != null) {
        logger.info(Messages.connectionNotConfiguredCorrectly(targetEndpoint.getLabel()));
      }
      sslSocketFactory = targetEndpoint.isSecure() ? SSLUtils.getControllerSocketFactory() : null;
    }
    return sslSocketFactory;
  }

  static List<String> createPortalControllerHosts(HttpEndpointConfiguration primaryPortalEndpoint,
                                                  boolean shouldGenerateAlternativeHostnames) {
    String portalProtocol = primaryPortalEndpoint.isSecure() ? "https" : "http";
    String portalUrl = portalProtocol + "://"
                       + primaryPortalEndpoint.getHost()
                       + ":" + primaryPortalEndpoint.getPort();
    final int MAX_HOST = 9;
    int alternativeHostCount = shouldGenerateAlternativeHostnames ? MAX_HOST : 0;
    // The initial capacity is either 1 or 10, matching the final size in both cases.
    List<String> result = new ArrayList<String>(1 + alternativeHostCount);
    result.add(portalUrl);
    if (alternativeHostCount > 0) {
      int firstDotIndex = portalUrl.indexOf('.');
      if (firstDotIndex < 0) {
        return result;        // No dot to insert the alternative host suffix before
      }
      String prefix = portalUrl.substring(0, firstDotIndex);
      String suffix = portalUrl.substring(firstDotIndex);
      for (int altHostIndex = 1; altHostIndex <= alternativeHostCount; altHostIndex++) {
        result.add(prefix + "-" + altHostIndex + suffix);
      }
    }
    return result;
  }

  /**
   * Every status change is checked: a deleted node suspends host events and any other state
   * resumes them. Because of this, events restart as soon as the node is no longer reported
   * deleted.
   */
  private static void linkEventStatusToNodeStatus(final HostEvents hostEvents,
                                                  final InternalNodeStatus internalNodeStatus) {
    internalNodeStatus.addChangeListener(new InternalNodeStatus.ChangeListener() {
      @Override public void onStatusChanged(InternalNodeStatus status) {
        if (internalNodeStatus.isNodeDeleted()) {
          hostEvents.suspendEvents();
        } else {
          hostEvents.resumeEvents();
        }
      }});
  }
}
