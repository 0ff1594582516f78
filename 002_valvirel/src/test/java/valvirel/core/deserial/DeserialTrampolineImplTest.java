package valvirel.core.deserial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InvalidObjectException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.Rewriting;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.tainting.NoopTaintingService;

class DeserialTrampolineImplTest {
    private final List<String> events = new ArrayList<>();

    private static byte[] serialize(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    @Test
    void dosRuleStopsAnObjectStreamThatReadsMoreThanDeserialMaxRead() throws Exception {
        DeserialBackend backend = MarshalRules.apply(" marshal(\"dos\"):\n  deserialize(java)\n  dos()\n  protect()\n endmarshal\n",
                1000, events);
        HookRegistry registry = new HookRegistry(null, null);
        registry.addLegacyTrampolineHooks(new DeserialTrampolineImpl(NoopTaintingService.INSTANCE, backend, null, null));
        Rewriting app = new Rewriting("valvirel.core.deserial.app.", ClassToDisk.configure(new String[0]),
                new DeserialConsumerFactory(), new InvokeHookConsumerFactory(registry));

        assertEquals("small", app.call("valvirel.core.deserial.app.Reader", "read", (Object) serialize("small")));
        InvocationTargetException refused = assertThrows(InvocationTargetException.class,
                () -> app.call("valvirel.core.deserial.app.Reader", "read", (Object) serialize(new byte[5000])));
        assertInstanceOf(InvalidObjectException.class, refused.getCause());
        assertEquals(List.of("LINK_RULE null null", "EXECUTE_RULE protect CWE-400: Uncontrolled CPU consumption via API abuse"), events);
    }

    @Test
    void rceRuleRefusesPrivilegesDuringDeserializationOnlyAndNotTheAllowedOnes() throws Exception {
        DeserialBackend backend = MarshalRules.apply(" marshal(\"rce\"):\n  deserialize(java)\n  rce()\n  protect()\n endmarshal\n",
                1000, events);
        backend.checkPrivilege("exec", "/bin/sh");
        backend.enterDeserialization();
        backend.checkPrivilege("file", "/tmp/x");
        assertThrows(SecurityException.class, () -> backend.checkPrivilege("exec", "/bin/sh"));
        backend.exitDeserialization();
        backend.checkPrivilege("exec", "/bin/sh");
        assertEquals("EXECUTE_RULE protect Privilege 'exec' is not available during deserialization", events.get(events.size() - 1));
    }
}
