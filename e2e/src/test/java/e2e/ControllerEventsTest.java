package e2e;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obnonex.ArmrInfo;
import obnonex.Product;
import obnonex.apip.RemoteDiscoveryListener;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.configuration.ControllerConfiguration;
import obnonex.configuration.RuleConfigurationChangeNotifier;
import obnonex.configuration.SimpleAgentIdentity;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerInitializer;
import obnonex.events.EventsDispatcherConfiguration;
import obnonex.events.HostEvents;
import obnonex.privileges.SimplePrivilegedContext;
import obnonex.properties.Encryption;
import obnonex.properties.ObnonexPropertiesImpl;
import obnonex.safezone.Logger;
import stubs.ControllerStandIn;

/**
 * J3, J4, J5 (delivery): the controller link in this JVM, fed the way the core feeds it (HostEvents, discovery callback).
 */
class ControllerEventsTest {

    private ControllerStandIn standIn;

    @AfterEach
    void stopStandIn() {
        if (standIn != null) {
            standIn.stop();
        }
    }

    private static void connect(Path dir, int port, String action, HostEvents events, SimpleDiscoveryRequestStatus discovery,
                                RemoteDiscoveryListener listener, String... more) throws Exception {
        Map<String, String> properties = new HashMap<>();
        properties.put("com.obnonex.ObnonexProperties", dir.resolve("obnonex.properties").toString());
        properties.put("com.obnonex.rules.local", dir.resolve("rules.armr").toString());
        properties.put("com.obnonex.ControllerHost", "127.0.0.1");
        properties.put("com.obnonex.ControllerPort", Integer.toString(port));
        properties.put("com.obnonex.ControllerSecure", "false");
        properties.put("com.obnonex.ElasticsearchHost", "127.0.0.1");
        properties.put("com.obnonex.ElasticsearchPort", Integer.toString(port));
        properties.put("com.obnonex.ElasticsearchSecure", "false");
        properties.put("com.obnonex.UseSunNetHttp", "false");
        properties.put("com.obnonex.ControllerUnavailableAction", action);
        for (int i = 0; i < more.length; i += 2) {
            properties.put(more[i], more[i + 1]);
        }
        Encryption encryption = new Encryption(Logger.NOOP);
        ControllerConfiguration configuration = ControllerConfiguration.createFromProperties(Logger.NOOP, dir.toFile(),
                new File(dir.toFile(), "obnonex.jar"), new ObnonexPropertiesImpl(properties, encryption));
        ControllerInitializer.initializeCommunicationWithMC(Product.byName(null),
                ArmrInfo.make(new String[] {"sql"}, new int[][] {{1, 0}}), "1.0.0", new String[0], events, discovery,
                new RuleConfigurationChangeNotifier(), listener, new SimpleAgentIdentity("e2e"),
                new SimplePrivilegedContext(), configuration, Logger.NOOP, new EventsDispatcherConfiguration(), encryption);
    }

    private void eventsAndDiscoveryAreDelivered(Path dir, String eventLine, String discoveryLine, String... more)
            throws Exception {
        standIn = ControllerStandIn.start("--port", "0", "--authorize", "--poll-interval", "1", "--api-discovery");
        HostEvents events = new HostEvents();
        events.cefEvent("CEF:0|E2E|ARMR|1|sql-rule|Protect|High|msg=blocked", new String[] {"ARMR", "1", "sql-rule",
                "Protect", "High"}, new String[][] {{"msg", "blocked"}});
        SimpleDiscoveryRequestStatus discovery = new SimpleDiscoveryRequestStatus();
        RemoteDiscoveryListener listener = RemoteDiscoveryListener.newInstance(new EventsDispatcherConfiguration());

        connect(dir, standIn.port(), "FAIL", events, discovery, listener, more);
        assertTrue(ControllerLinkTest.await(standIn, eventLine, 15), standIn.received().toString());

        // the core discovers once the controller asks for it, then reports through the callback
        for (int i = 0; i < 50 && !discovery.shouldDiscover(); i++) {
            Thread.sleep(100);
        }
        assertTrue(discovery.shouldDiscover());
        listener.discoveryStarted(System.currentTimeMillis());
        listener.discoveryCompleted(Collections.singletonList("{\"path\":\"/hello\",\"method\":\"GET\"}"));
        assertTrue(ControllerLinkTest.await(standIn, discoveryLine, 10), standIn.received().toString());
        assertTrue(ControllerLinkTest.await(standIn, "\"apiDiscoveryStatus\":\"SENDING_COMPLETE\"", 10),
                   standIn.received().toString());
    }

    @Test
    void consoleEventsAndApiDiscoveryReachElasticsearchBulk(@TempDir Path dir) throws Exception {
        eventsAndDiscoveryAreDelivered(dir, "\"rule\":\"sql-rule\"",
                "API discovery -> api_discovery: {\"path\":\"/hello\",\"method\":\"GET\"}");
    }

    @Test
    void portalEventsAndApiDiscoveryReachThePortalRoutes(@TempDir Path dir) throws Exception {
        eventsAndDiscoveryAreDelivered(dir, "portal events: [{", "portal API discovery: [{\"path\":\"/hello\"",
                "com.obnonex.OrgId", "org-1", "com.obnonex.accessKey", "AK", "com.obnonex.secretKey", "SK");
        assertTrue(String.join("\n", standIn.received()).contains("\"rule\":\"sql-rule\""));
    }

    @Test
    void unavailableControllerFailsIgnoresOrRetriesUntilItIsUp(@TempDir Path dir) throws Exception {
        int port = ControllerLinkTest.freePort();
        assertThrows(ControllerException.class,
                () -> connect(dir.resolve("fail"), port, "FAIL", new HostEvents(), null, null));
        assertDoesNotThrow(() -> connect(dir.resolve("ignore"), port, "IGNORE", new HostEvents(), null, null));

        connect(dir, port, "RETRY", new HostEvents(), null, null);
        standIn = ControllerStandIn.start("--port", Integer.toString(port), "--authorize");
        assertTrue(ControllerLinkTest.await(standIn, "rules sent to node 1001", 20), standIn.received().toString());
    }
}
