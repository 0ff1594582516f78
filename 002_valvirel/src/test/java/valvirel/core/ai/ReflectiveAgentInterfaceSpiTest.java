package valvirel.core.ai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.ai.privileges.AgentPrivilegedContext;

class ReflectiveAgentInterfaceSpiTest {

    // Peers shaped like the boot agent's objects: same method names, no valvirel types.
    public static final class Logger {
        final List<String> lines = new ArrayList<>();
        public void severe(Throwable t) { lines.add("SEVERE " + t.getMessage()); }
        public void severe(String m) { lines.add("SEVERE " + m); }
        public void warning(String m) { lines.add("WARNING " + m); }
        public void info(String m) { lines.add("INFO " + m); }
        public void config(String m) { lines.add("CONFIG " + m); }
    }

    public static final class HostEvents {
        final List<String> events = new ArrayList<>();
        public void cefEvent(String message, String[] headers, String[][] ext) { events.add(message + Arrays.toString(headers)); }
        public void suspendEvents() {}
    }

    public static final class RuleConfigurationChangeNotifier {
        final List<Runnable> listeners = new ArrayList<>();
        public void addContentChangeListener(Runnable callback) { listeners.add(callback); }
        public void notifyRulesChange() { listeners.forEach(Runnable::run); }
    }

    public static final class SimplePrivilegedContext {
        int depth;
        public boolean isInsidePrivilegedContext() { return depth > 0; }
        public void startPrivilegedContext() { depth++; }
        public void endPrivilegedContext() { if (depth == 0) throw new IllegalStateException("not inside"); depth--; }
    }

    public static final class SimpleAgentIdentity {
        public String getName() { return "node-a"; }
        public String getId() { return "42"; }
    }

    public static final class RemoteDiscoveryListener {
        long started;
        public void discoveryStarted(long timestamp) { started = timestamp; }
        public void discoveryCompleted(Collection<String> endpoints) {}
        public void discoveryFailed(Throwable t) {}
        public long getDiscoveryTimestamp() { return started; }
    }

    public static final class CapabilityContainer {
        static Map<String, Object> capabilities;
        public static Map<String, Object> getCapabilities() { return capabilities; }
    }

    private final Logger logger = new Logger();
    private final HostEvents hostEvents = new HostEvents();
    private final RuleConfigurationChangeNotifier notifier = new RuleConfigurationChangeNotifier();
    private final SimplePrivilegedContext privilegedContext = new SimplePrivilegedContext();
    private final RemoteDiscoveryListener discovery = new RemoteDiscoveryListener();

    // as obnonex.safezone.Loader.initCapabilities publishes them (no discovery request status here)
    private Map<String, Object> loaderCapabilities() {
        Map<String, Object> capabilities = new HashMap<>();
        capabilities.put("console.logging", logger);
        capabilities.put("armr.supportedArmrVersions", new int[][] {{1, 0}});
        capabilities.put("events.common", hostEvents);
        capabilities.put("apip.discovery.callback", discovery);
        capabilities.put("configuration.ruleFile", notifier);
        capabilities.put("configuration.agentBootTimestamp", 1234L);
        capabilities.put("configuration.agentIdentity", new SimpleAgentIdentity());
        capabilities.put("privileges.agentPrivilegedContext", privilegedContext);
        return capabilities;
    }

    @AfterEach
    void uninstall() {
        AgentInterface.setFallbackSpi(null);
    }

    @Test
    void coreReachesTheBootAgentObjectsThroughAgentInterface() {
        CapabilityContainer.capabilities = loaderCapabilities();
        AgentInterface.setFallbackSpi(ReflectiveAgentInterfaceSpi.getSpi(CapabilityContainer.class.getName(), "getCapabilities"));
        assertTrue(AgentInterface.hasSpiInstalled());

        AgentInterface.getCapability(Capabilities.CONSOLE_LOGGING).warning("hello");
        assertEquals(Arrays.asList("WARNING hello"), logger.lines);

        AgentInterface.getCapability(Capabilities.COMMON_EVENTS).cefEvent("CEF:0", new String[] {"h"}, new String[0][]);
        assertEquals(Arrays.asList("CEF:0[h]"), hostEvents.events);

        AtomicInteger reloads = new AtomicInteger();
        AgentInterface.getCapability(Capabilities.RULE_CONFIGURATION_FILE).addContentChangeListener(reloads::incrementAndGet);
        notifier.notifyRulesChange();
        assertEquals(1, reloads.get());

        AgentPrivilegedContext context = AgentInterface.getCapability(Capabilities.AGENT_PRIVILEGED_CONTEXT);
        context.startPrivilegedContext();
        assertTrue(privilegedContext.isInsidePrivilegedContext());
        context.endPrivilegedContext();
        assertFalse(context.isInsidePrivilegedContext());
        assertThrows(IllegalStateException.class, context::endPrivilegedContext); // the peer's own exception

        AgentIdentity identity = AgentInterface.getCapability(Capabilities.AGENT_IDENTITY, AgentIdentity.ANONYMOUS);
        assertEquals("node-a", identity.getName());
        assertEquals(1234L, AgentInterface.getCapability(Capabilities.AGENT_BOOT_TIMESTAMP, 0L));
        assertArrayEquals(new int[] {1, 0}, AgentInterface.getCapability(Capabilities.ARMR_SUPPORTED_VERSIONS)[0]);

        ApiDiscoveryCallback callback = AgentInterface.getCapability(Capabilities.APIP_API_DISCOVERY_CALLBACK);
        callback.discoveryStarted(99L);
        assertEquals(99L, discovery.getDiscoveryTimestamp());
    }

    @Test
    void missingOrUnmirrorableCapabilitiesGiveNullOrTheDefault() {
        Map<String, Object> capabilities = loaderCapabilities();
        capabilities.remove("configuration.agentIdentity");
        capabilities.put("configuration.ruleFile", new Object()); // no addContentChangeListener
        CapabilityContainer.capabilities = capabilities;
        AgentInterface.setFallbackSpi(ReflectiveAgentInterfaceSpi.getSpi(CapabilityContainer.class.getName(), "getCapabilities"));

        assertNull(AgentInterface.getCapability(Capabilities.APIP_API_DISCOVERY_REQUEST_STATUS));
        assertNull(AgentInterface.getCapability(Capabilities.RULE_CONFIGURATION_FILE));
        assertSame(AgentIdentity.ANONYMOUS, AgentInterface.getCapability(Capabilities.AGENT_IDENTITY, AgentIdentity.ANONYMOUS));
    }

    @Test
    void withoutAHostAgentThereIsNoSpi() {
        // the core runs without obnonex.ai.CapabilityContainer
        AgentInterface.setFallbackSpi(ReflectiveAgentInterfaceSpi.getObnonexAgentSpi());
        assertFalse(AgentInterface.hasSpiInstalled());
        assertNull(AgentInterface.getCapability(Capabilities.CONSOLE_LOGGING));
        assertEquals(7L, AgentInterface.getCapability(Capabilities.AGENT_BOOT_TIMESTAMP, 7L));
    }
}
