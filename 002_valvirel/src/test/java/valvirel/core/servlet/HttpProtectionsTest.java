package valvirel.core.servlet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.http.ArmrHttp;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.events.armr.DefaultArmrRuleEventService;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.Rewriting;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.tainting.NoopTaintingService;

class HttpProtectionsTest {
    private static final List<String> EVENTS = new ArrayList<>();
    private static final ArmrRuleServices SERVICES = new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT,
            new DefaultArmrRuleEventService(Extensions.RESERVED_EXTENSION_KEYS,
                    (event, high) -> EVENTS.add(event.getCefEventType().name() + " " + event.getExtensions().get("reason")),
                    SystemEventService.NOOP));

    private static HttpRuleBackend xssRules;
    private static Rewriting page;

    // a servlet writing its request parameter "q" through the response's writer or output stream
    public static final class Page {
        public static void print(Object req, Object res) throws IOException {
            ((HttpServletResponse) res).getWriter().print("<p>" + ((HttpServletRequest) req).getParameter("q") + "</p>");
        }

        public static void write(Object req, Object res) throws IOException {
            ((HttpServletResponse) res).getOutputStream().write(("<p>" + ((HttpServletRequest) req).getParameter("q") + "</p>").getBytes());
        }
    }

    // the page's calls rewritten as the recompiler does, reaching the traps as AgentInitialization joins them (one
    // trampoline impl per JVM, so one page for the class)
    @BeforeAll
    static void configureLog() throws Exception {
        VMLog.configureInstance(null, 0, null);
        xssRules = http(rule("xss(html)"));
        HookRegistry registry = new HookRegistry(null, null);
        registry.addLegacyTrampolineHooks(new ServletTrampolineImpl(HttpFixture.traps(xssRules), HttpFixture.responseTraps(xssRules)));
        page = new Rewriting(Page.class.getName(), ClassToDisk.configure(new String[0]), new InvokeHookConsumerFactory(registry));
    }

    // the page, run as the servlet of the request; an exception out of it goes to the fixture's log
    private static void servePage(ServletRequestTraps traps, HttpFixture request, String output) throws Exception {
        Object req = request.request();
        Object res = request.response();
        request.servletBody = () -> {
            try {
                page.call(Page.class.getName(), output, req, res);
            } catch (InvocationTargetException e) {
                request.log.add(e.getCause().getClass().getName());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        traps.servletService(request.servlet(), req, res);
    }

    private static List<ArmrRule> parse(String rules) throws Exception {
        File file = File.createTempFile("http", ".armr");
        Files.writeString(file.toPath(), "app(\"t\"):\n requires(version: ARMR/2.8)\n" + rules + "endapp\n");
        List<ArmrRule> parsed = new ArrayList<>();
        for (ArmrApp app : new ArmrSourceArmrAppReader(List.<ArmrSource>of(new FileArmrSource(file))).readApps()) {
            parsed.addAll(app.getRules());
        }
        return parsed;
    }

    private static HttpRuleBackend http(String rules) throws Exception {
        List<ArmrHttp> http = new ArrayList<>();
        for (ArmrRule rule : parse(rules)) {
            http.add((ArmrHttp) rule);
        }
        HttpRuleBackend backend = new HttpRuleBackend(false, SERVICES, NoopTaintingService.INSTANCE, NoopTaintingService.INSTANCE);
        backend.applyRules(http);
        return backend;
    }

    private static String rule(String feature) {
        return " http(\"r\"):\n  request()\n  " + feature + "\n  protect()\n endhttp\n";
    }

    @Test
    void methodHeaderSessionParameterAndRedirectRules() throws Exception {
        HttpRuleBackend rules = http(rule("validate(methods: [GET, POST])") + rule("validate(parameters: \"id\", is: [integer])")
                + " http(\"h\"):\n  response()\n  header(name: \"X-Frame-Options\", value: \"DENY\")\n  protect()\n endhttp\n"
                + rule("session(authenticate)") + rule("redirect()"));
        ServletRequestTraps traps = HttpFixture.traps(rules);

        HttpFixture trace = new HttpFixture("TRACE", "/app");
        traps.servletService(trace.servlet(), trace.request(), trace.response());
        assertEquals(List.of(), trace.log);

        HttpFixture get = new HttpFixture("GET", "/app");
        Object res = get.response();
        Object req = get.request();
        RedirectHandle redirect = new RedirectHandle(rules, HttpFixture.TAINTING, null, HttpFixture.ACCESSORS.getServletResponseAccessor());
        List<Object> seen = new ArrayList<>();
        get.servletBody = () -> {
            get.parameters.put("id", "12x");
            seen.add(traps.getParameter(req, "id"));
            get.parameters.put("id", "12");
            seen.add(traps.getParameter(req, "id"));
            seen.add(redirect.isRedirectAttack(res, "/app/next"));
            seen.add(redirect.isRedirectAttack(res, "http://evil.example.org/x"));
        };
        traps.servletService(get.servlet(), req, res);
        assertEquals(List.of("header X-Frame-Options: DENY", "invalidate S1", "service",
                "sendError 403 HTTP redirect operation is not allowed"), get.log);
        assertEquals("TRUE", get.attributes.get(SessionHandle.SESSION_ID_REGENERATED_ATTRIBUTE_NAME));
        assertEquals("S2", get.sessionId);
        assertEquals(java.util.Arrays.asList(null, "12", false, true), seen);
    }

    @Test
    void aBadPatternFailsTheLinkOfItsRuleAndTheOtherRulesApply() throws Exception {
        EVENTS.clear();
        ServletRequestTraps traps = HttpFixture.traps(http(rule("validate(parameters: \"id\", is: [\"[0-9\"])")
                + rule("validate(parameters: \"id\", is: [integer])")));
        assertEquals(List.of("LINK_RULE Unclosed character class: [0-9", "LINK_RULE null"), EVENTS);

        HttpFixture get = new HttpFixture("GET", "/app");
        get.parameters.put("id", "12x");
        Object req = get.request();
        List<Object> seen = new ArrayList<>();
        get.servletBody = () -> seen.add(traps.getParameter(req, "id"));
        traps.servletService(get.servlet(), req, get.response());
        assertEquals(java.util.Arrays.asList((Object) null), seen);
    }

    @Test
    void tagFormingInputWrittenThroughTheResponseWriterOrStreamIsCutAndPlainTextPasses() throws Exception {
        ServletRequestTraps traps = HttpFixture.traps(xssRules);
        for (String output : new String[]{"print", "write"}) {
            HttpFixture plain = new HttpFixture("GET", "/page");
            plain.parameters.put("q", "Bob & Alice");
            servePage(traps, plain, output);
            assertEquals("<p>Bob & Alice</p>", plain.written.toString(), output);

            HttpFixture attack = new HttpFixture("GET", "/page");
            attack.parameters.put("q", "<script>evil()</script>");
            int events = EVENTS.size();
            servePage(traps, attack, output);
            assertEquals("", attack.written.toString(), output);
            assertEquals(List.of("service", IOException.class.getName()), attack.log, output);
            assertEquals(events + 1, EVENTS.size(), output);
        }
    }

    @Test
    void maliciousParametersAreHidden() throws Exception {
        List<ArmrSanitization> sanitization = new ArrayList<>();
        for (ArmrRule rule : parse(" sanitization(\"s\"):\n  request(paths: \"/form\")\n  undetermined(unsafe)\n  protect()\n endsanitization\n")) {
            sanitization.add((ArmrSanitization) rule);
        }
        assertTrue(SanitizationBackend.applyRules(sanitization, SERVICES));
        try {
            ServletRequestTraps traps = HttpFixture.traps(new HttpRuleBackend(false, SERVICES, NoopTaintingService.INSTANCE, NoopTaintingService.INSTANCE));
            HttpFixture form = new HttpFixture("POST", "/form");
            form.parameters.put("q", "x' or 1=1 --");
            form.parameters.put("name", "Bob Smith");
            form.parameters.put("odd", "~~^^");
            Object req = form.request();
            List<Object> seen = new ArrayList<>();
            form.servletBody = () -> {
                seen.add(traps.getParameter(req, "q"));
                seen.add(traps.getParameter(req, "name"));
                seen.add(traps.getParameter(req, "odd"));
            };
            traps.servletService(form.servlet(), req, form.response());
            assertEquals(java.util.Arrays.asList(null, "Bob Smith", null), seen);

            HttpFixture upload = new HttpFixture("POST", "/form");
            upload.body = ("--B\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHoliday\r\n"
                    + "--B\r\nContent-Disposition: form-data; name=\"comment\"\r\n\r\n<script>alert(1)</script>\r\n--B--\r\n").getBytes();
            Object uploadReq = upload.request();
            List<String> lines = new ArrayList<>();
            upload.servletBody = () -> {
                try {
                    Object in = traps.getInputStream(uploadReq);
                    java.lang.reflect.Method readLine = in.getClass().getMethod("readLine", byte[].class, int.class, int.class);
                    byte[] buffer = new byte[100];
                    for (int n; (n = (Integer) readLine.invoke(in, buffer, 0, buffer.length)) > 0; ) {
                        lines.add(new String(buffer, 0, n).trim());
                    }
                } catch (java.lang.reflect.InvocationTargetException e) {
                    lines.add(e.getCause().getMessage());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            };
            traps.servletService(upload.servlet(), uploadReq, upload.response());
            assertTrue(lines.contains("Holiday"), lines.toString());
            assertEquals("A potentially malicious payload was detected related to 'multipart/form-data parameter 'comment''",
                    lines.get(lines.size() - 1));
        } finally {
            SanitizationBackend.applyRules(new ArrayList<>(), SERVICES);
        }
    }
}
