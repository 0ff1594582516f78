package valvirel.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renlera.api.core.ArmrRuleType;
import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.dns.DNSLookupTrampolineImpl;
import valvirel.core.file.SinkRules;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.Rewriting;
import valvirel.core.recompiler.logging.ClassToDisk;

class NetworkProtectionTest {
    private static final String APP = "valvirel.core.network.app.NetApp";
    private static Rewriting app;

    @BeforeAll
    static void protect() throws Exception {
        SocketRuleBackend sockets = new SocketRuleBackend(SinkRules.SERVICES, new StandaloneContextController(),
                SinkRules.TAINTING, SinkRules.TAINTING);
        DNSLookupBackend dns = new DNSLookupBackend(SinkRules.SERVICES, new StandaloneContextController(),
                SinkRules.TAINTING, SinkRules.TAINTING);
        SinkRules.apply(sockets, ArmrRuleType.SOCKET, " socket(\"not 2\"):\n  connect(\"127.0.0.2:*\")\n  protect()\n endsocket\n"
                + " socket(\"no bind\"):\n  bind(\"127.0.0.1:*\")\n  protect()\n endsocket\n"
                + " socket(\"requested\"):\n  connect(\"*\")\n  input(http)\n  protect()\n endsocket\n");
        SinkRules.apply(dns, ArmrRuleType.DNS, " dns(\"watch\"):\n  lookup(\"LOCALHOST\")\n  detect()\n enddns\n"
                + " dns(\"tainted\"):\n  lookup(\"*\")\n  input(http)\n  protect()\n enddns\n");
        HookRegistry registry = new HookRegistry(null, null);
        registry.addLegacyTrampolineHooks(new NetworkTrampolineImpl(sockets, SinkRules.BOOTED));
        registry.addTrampolineHooks(new DNSLookupTrampolineImpl(dns));
        app = new Rewriting("valvirel.core.network.app.", ClassToDisk.configure(new String[0]),
                new InvokeHookConsumerFactory(registry));
    }

    @Test
    void connectionsAndLookupsOfDeniedOrTaintedHostsAreRefusedOrLogged() throws Exception {
        SinkRules.EVENTS.clear();
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            assertEquals(true, app.call(APP, "connect", "127.0.0.1", port));
            InvocationTargetException refused = assertThrows(InvocationTargetException.class,
                    () -> app.call(APP, "connect", "127.0.0.2", port));
            assertEquals(SecurityException.class, refused.getCause().getClass());
        }
        assertEquals(1, app.call(APP, "lookup", "127.0.0.1"));
        app.call(APP, "lookup", "localhost");
        InvocationTargetException refused = assertThrows(InvocationTargetException.class,
                () -> app.call(APP, "lookup", SinkRules.fromRequest("127.0.0.1")));
        assertEquals(SecurityException.class, refused.getCause().getClass());

        assertEquals(List.of("protect 127.0.0.2:" + port, "detect localhost", "protect 127.0.0.1"), SinkRules.EVENTS);
    }

    // the resolver's cached address is named by whichever String resolved the name first (an IP by none)
    @Test
    void aConnectionIsToldByTheHostStringTheApplicationPassed() throws Exception {
        SinkRules.EVENTS.clear();
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            for (String host : List.of("127.0.0.1", "localhost")) {
                InvocationTargetException refused = assertThrows(InvocationTargetException.class,
                        () -> app.call(APP, "connectTo", SinkRules.fromRequest(host), port));
                assertEquals(SecurityException.class, refused.getCause().getClass());
                assertEquals(true, app.call(APP, "connectTo", host, port));
            }
            assertEquals(List.of("protect 127.0.0.1:" + port, "protect 127.0.0.1:" + port), SinkRules.EVENTS);
        }
    }
}
