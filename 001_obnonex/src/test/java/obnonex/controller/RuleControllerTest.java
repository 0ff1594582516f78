package obnonex.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obnonex.Product;
import obnonex.configuration.AgentConfiguration;
import obnonex.configuration.RuleConfigurationChangeNotifier;
import obnonex.configuration.SimpleAgentIdentity;
import obnonex.connectivity.BasicAuthentication;
import obnonex.connectivity.MessageTransporter;
import obnonex.controller.messages.NodeStatusRequestMessage;
import obnonex.controller.messages.NodeStatusResponseMessage;
import obnonex.controller.messages.RegisterNodeResponseMessage;
import obnonex.controller.messages.RequestMessage;
import obnonex.controller.status.AgentStatus;
import obnonex.events.EventsDispatcherConfiguration;
import obnonex.privileges.SimplePrivilegedContext;
import obnonex.safezone.Logger;

class RuleControllerTest {

    /** Serves the given rules, or fails when null. */
    private static final class RulesTransporter implements MessageTransporter {
        String rules;
        String requestedNodeId;

        public RegisterNodeResponseMessage registerNode(BasicAuthentication auth, ControllerApi api, RequestMessage m) {
            throw new UnsupportedOperationException();
        }

        public NodeStatusResponseMessage requestNodeStatus(BasicAuthentication auth, ControllerApi api, String nodeId,
                                                           NodeStatusRequestMessage m) {
            throw new UnsupportedOperationException();
        }

        public void fetchRulesToFile(BasicAuthentication auth, ControllerApi api, String nodeId, File target)
                throws IOException {
            requestedNodeId = nodeId;
            if (rules == null) {
                Files.writeString(target.toPath(), "partial");
                throw new IOException("Response code [500]");
            }
            Files.writeString(target.toPath(), rules);
        }
    }

    @Test
    void aFailedDownloadKeepsTheRulesInPlaceAndTheNextOneReplacesThemAndNotifies(@TempDir Path dir) throws Exception {
        File rulesFile = Files.writeString(dir.resolve("rules.armr"), "old rules").toFile();
        RulesTransporter transporter = new RulesTransporter();
        RuleConfigurationChangeNotifier notifier = new RuleConfigurationChangeNotifier();
        AtomicInteger notifications = new AtomicInteger();
        notifier.addContentChangeListener(notifications::incrementAndGet);
        AgentConfiguration configuration = AgentConfiguration.make(null, new ApplicationFingerprint(null),
                Product.byName(null), null, "1.0.0", new SimpleAgentIdentity(""),
                ControllerMode.managementConsoleController(Logger.NOOP), new EventsDispatcherConfiguration());
        RuleController controller = new RuleController(Logger.NOOP, configuration, AgentStatus.make(Logger.NOOP, null),
                new NodeCredentials("1001", "pw"), transporter, notifier, new SimplePrivilegedContext(), rulesFile);

        assertThrows(ControllerException.class, controller::refreshConfiguration);
        assertEquals("old rules", Files.readString(rulesFile.toPath()));
        assertEquals(0, notifications.get());
        assertFalse(new File(rulesFile.getPath() + ".download").exists());

        transporter.rules = "new rules";
        controller.refreshConfiguration();
        assertEquals("new rules", Files.readString(rulesFile.toPath()));
        assertEquals(1, notifications.get());
        assertEquals("1001", transporter.requestedNodeId);
    }
}
