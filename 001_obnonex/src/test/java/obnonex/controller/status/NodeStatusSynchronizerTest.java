package obnonex.controller.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obnonex.Product;
import obnonex.configuration.AgentConfiguration;
import obnonex.configuration.SimpleAgentIdentity;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.MessageTransporter;
import obnonex.controller.ApplicationFingerprint;
import obnonex.controller.ControllerApi;
import obnonex.controller.ControllerMode;
import obnonex.controller.NodeCredentials;
import obnonex.controller.messages.NodeFingerprint;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusRequestMessageFormat;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;
import obnonex.events.EventBufferUsage;
import obnonex.events.EventsDispatcherConfiguration;
import obnonex.localfs.ChecksumUtils;
import obnonex.safezone.Logger;

class NodeStatusSynchronizerTest {

    @Test
    void reportsTheRulesMd5AndFollowsTheControllerAnswer(@TempDir Path dir) throws Exception {
        File rulesFile = Files.writeString(dir.resolve("rules.armr"), "rules").toFile();
        String[] sent = new String[1];
        MessageTransporter transporter = new MessageTransporter() {
            public RegisterNodeResponseMessage registerNode(BasicAuthentication a, ControllerApi api, RequestMessage m) {
                throw new UnsupportedOperationException();
            }

            public NodeStatusResponseMessage requestNodeStatus(BasicAuthentication a, ControllerApi api, String nodeId,
                                                               NodeStatusRequestMessage request) throws java.io.IOException {
                sent[0] = new String(request.getBytes(), StandardCharsets.UTF_8);
                String answer = "{\"status\":\"RULES_IN_SYNC\",\"pollInterval\":5,\"apiVersions\":[2]}";
                return JsonMessagesTranslator.mapJsonToResponseMessage(Logger.NOOP,
                        new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)), new NodeStatusResponseMessage());
            }

            public void fetchRulesToFile(BasicAuthentication a, ControllerApi api, String nodeId, File target) {
                throw new UnsupportedOperationException();
            }
        };
        AgentConfiguration configuration = AgentConfiguration.make(null, new ApplicationFingerprint(null),
                Product.byName(null), null, "1.0.0", new SimpleAgentIdentity(""),
                ControllerMode.managementConsoleController(Logger.NOOP), new EventsDispatcherConfiguration());
        AgentStatus agentStatus = AgentStatus.make(Logger.NOOP, null);

        new NodeStatusSynchronizer(Logger.NOOP, configuration, agentStatus, transporter, rulesFile,
                new NodeFingerprint("host", "/home", "/home/obnonex.jar"))
                .checkNodeStatus(new NodeCredentials("1001", "pw"), NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT,
                                 EventBufferUsage.none());

        assertTrue(sent[0].contains("\"jvcRulesMd5\":\"" + ChecksumUtils.calculateMd5Checksum(Logger.NOOP, rulesFile) + "\""),
                   sent[0]);
        assertTrue(sent[0].contains("\"fqdn\":\"host\""), sent[0]);
        assertTrue(agentStatus.getInternalNodeStatus().isNodeAssignedToApplication());
        assertEquals(ControllerApi.V2, configuration.getControllerApi());
        assertEquals(5, configuration.getNodeStatusJobConfiguration().getPollInterval().getInterval());
    }
}
