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
import valvirel.core.armr.socket.SocketRuleBackend;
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
        SinkRules.apply(sockets, ArmrRuleType.SOCKET, " socket(\"requested\"):\n  connect(\"*\")\n  input(http)\n  protect()\n endsocket\n");
        HookRegistry registry = new HookRegistry(null, null);
        registry.addLegacyTrampolineHooks(new NetworkTrampolineImpl(sockets, SinkRules.BOOTED));
        app = new Rewriting("valvirel.core.network.app.", ClassToDisk.configure(new String[0]),
                new InvokeHookConsumerFactory(registry));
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
