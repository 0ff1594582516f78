package valvirel.core.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import renlera.api.core.ArmrApp;
import renlera.api.http.ArmrHttp;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.events.armr.DefaultArmrRuleEventService;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.Rewriting;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.tainting.NoopTaintingService;

class ServletTrampolineTest {
    // the container's call, as Tomcat's ApplicationFilterChain makes it
    public static final class Container {
        public static void serve(Object servlet, Object req, Object res) throws Exception {
            ((jakarta.servlet.Servlet) servlet).service((jakarta.servlet.ServletRequest) req, (jakarta.servlet.ServletResponse) res);
        }

        // a hooked call whose result is an array of a servlet type (the rewritten call site casts it back)
        public static int cookies(Object req) {
            jakarta.servlet.http.Cookie[] cookies = ((jakarta.servlet.http.HttpServletRequest) req).getCookies();
            return cookies == null ? 0 : cookies.length;
        }
    }

    @Test
    void rewrittenServiceCallsReachTheRequestTraps() throws Exception {
        File file = File.createTempFile("methods", ".armr");
        Files.writeString(file.toPath(), "app(\"t\"):\n requires(version: ARMR/2.8)\n http(\"r\"):\n  request()\n"
                + "  validate(methods: [GET, POST])\n  protect()\n endhttp\nendapp\n");
        ArmrApp app = new ArmrSourceArmrAppReader(List.<ArmrSource>of(new FileArmrSource(file))).readApps().iterator().next();
        HttpRuleBackend rules = new HttpRuleBackend(false, new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT,
                new DefaultArmrRuleEventService(Extensions.RESERVED_EXTENSION_KEYS, (event, high) -> { }, SystemEventService.NOOP)),
                NoopTaintingService.INSTANCE, NoopTaintingService.INSTANCE);
        rules.applyRules(List.of((ArmrHttp) app.getRules().get(0)));
        HookRegistry registry = new HookRegistry(null, null);
        registry.addLegacyTrampolineHooks(new ServletTrampolineImpl(HttpFixture.traps(rules), null));
        Rewriting container = new Rewriting(Container.class.getName(), ClassToDisk.configure(new String[0]),
                new InvokeHookConsumerFactory(registry));

        HttpFixture trace = new HttpFixture("TRACE", "/app");
        container.call(Container.class.getName(), "serve", trace.servlet(), trace.request(), trace.response());
        HttpFixture get = new HttpFixture("GET", "/app");
        container.call(Container.class.getName(), "serve", get.servlet(), get.request(), get.response());
        assertEquals(List.of(), trace.log);
        assertEquals(List.of("service"), get.log);
        assertEquals(0, container.call(Container.class.getName(), "cookies", get.request()));
    }

    @Test
    void withoutImplTheCallGoesThroughAndItsExceptionIsRethrownUnchanged() throws Exception {
        Class<?> trampoline = new Rewriting("valvirel.core.trampolines.", null).loadClass("valvirel.core.trampolines.ServletTrampoline");
        HttpFixture trace = new HttpFixture("TRACE", "/app");
        IllegalStateException failure = new IllegalStateException("servlet failed");
        trace.servletBody = () -> { throw failure; };
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> trampoline
                .getMethod("service_jakarta", Object.class, Object.class, Object.class)
                .invoke(null, trace.servlet(), trace.request(), trace.response()));
        assertSame(failure, thrown.getCause());
        assertEquals(List.of("service"), trace.log);
    }
}
