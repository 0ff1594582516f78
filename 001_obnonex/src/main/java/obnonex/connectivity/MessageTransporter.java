/*
 * Contract for controller calls made on behalf of a node: registration, status requests and rule
 * download. Each call takes a BasicAuthentication and a ControllerApi, and may fail with
 * IOException.
 */
package obnonex.connectivity;

import java.io.File;
import java.io.IOException;

import obnonex.controller.ControllerApi;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;

public interface MessageTransporter {

  RegisterNodeResponseMessage registerNode(final BasicAuthentication basicAuthentication,
      final ControllerApi controllerApi, final RequestMessage registerNodeRequestMessage)
          throws IOException;

  NodeStatusResponseMessage requestNodeStatus(final BasicAuthentication basicAuthentication,
      final ControllerApi controllerApi, final String nodeId,
      final NodeStatusRequestMessage nodeStatusRequest) throws IOException;

  /**
   * Writes the fetched rules into the given file instead of returning them.
   */
  void fetchRulesToFile(final BasicAuthentication basicAuthentication, final ControllerApi controllerApi,
      final String nodeId, final File matchingEngineRulesFile) throws IOException;

}
