package valvirel.core.events.cef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.events.FileSystemLogger;
import valvirel.core.events.RemoteEventLogger;
import valvirel.core.tainting.TaintingService;

public class ExtensionsRedactionCefEventServiceTest {

    @Test
    public void namedExtensionsAndPersonalDataAreLeftOut() {
        final List<String> logged = new ArrayList<String>();
        FileSystemLogger file = new FileSystemLogger() {
            @Override
            public void log(String header, String message) {
                logged.add(header + message);
            }
        };
        // user input is what the tainting engine tracks
        TaintingService tainting = (TaintingService) Proxy.newProxyInstance(TaintingService.class.getClassLoader(),
            new Class<?>[] { TaintingService.class }, (proxy, method, args) -> "../../etc/passwd".equals(args[0]));
        // as AgentInitializationSteps wires com.obnonex.log.cef.redaction=dvchost, reason and log.cef.redaction.pii=true
        CefRedaction redaction = CefRedaction.create(new String[] { "dvchost", " reason" });
        CefEventService service = new MandatoryExtensionsCefEventService(new ExtensionsRedactionCefEventService(
            new DefaultCefEventService(RemoteEventLogger.NOOP, file, "4242", "testhost", redaction),
            redaction, CefRedactionPii.create(true, tainting)), AgentIdentity.ANONYMOUS, "4242", "testhost");

        CefEvent event = new CefEvent("mod", "2.8", "rule", CefEventType.EXECUTE_RULE, CefSeverity.HIGH);
        event.addExtension("reason", "secret");
        event.addExtension("remoteIpAddress", "10.0.0.1");
        event.addExtension("httpRemoteUser", "alice");
        event.addExtension("path", "../../etc/passwd");
        event.addExtension("msg", "path traversal");
        service.processEvent(event, false);

        assertEquals(1, logged.size());
        assertTrue(logged.get(0).matches("<12>1 \\S+ - java 4242 - - CEF:0\\|ARMR:ARMR\\|mod\\|2\\.8\\|rule\\|Execute Rule\\|High\\|"
            + "rt=[^=]+ procid=4242 msg=path traversal"), logged.get(0));
    }
}
