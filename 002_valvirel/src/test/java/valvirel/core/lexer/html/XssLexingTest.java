package valvirel.core.lexer.html;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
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
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.logging.VMLog;
import valvirel.core.servlet.CSRFInjector;
import valvirel.core.tainting.NoopTaintingService;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.xss.XssBackend;

class XssLexingTest {
    static final List<String> EVENTS = new ArrayList<>();

    @BeforeAll
    static void configureLog() {
        VMLog.configureInstance(null, 0, null);
    }

    // parses http rules and applies them to a fresh backend whose events go to EVENTS
    static HttpRuleBackend backend(String rules) throws Exception {
        File file = File.createTempFile("http", ".armr");
        Files.writeString(file.toPath(), "app(\"t\"):\n requires(version: ARMR/2.8)\n" + rules + "endapp\n");
        Collection<ArmrApp> apps = new ArmrSourceArmrAppReader(List.<ArmrSource>of(new FileArmrSource(file))).readApps();
        List<ArmrHttp> http = new ArrayList<>();
        for (ArmrApp app : apps) {
            for (ArmrRule rule : app.getRules()) {
                http.add((ArmrHttp) rule);
            }
        }
        HttpRuleBackend backend = new HttpRuleBackend(false, new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT,
                new DefaultArmrRuleEventService(Extensions.RESERVED_EXTENSION_KEYS,
                        (event, high) -> EVENTS.add(event.getCefEventType().name() + " " + event.getExtensions().get("reason")),
                        SystemEventService.NOOP)), NoopTaintingService.INSTANCE, NoopTaintingService.INSTANCE);
        backend.applyRules(http);
        return backend;
    }

    static TaintData[] taint(String page, String input) {
        TaintData[] taint = new TaintData[page.length()];
        int at = page.indexOf(input);
        Arrays.fill(taint, at, at + input.length(), new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION));
        return taint;
    }

    static Result lex(XssBackend xss, CSRFInjector csrf, String page, TaintData[] taint) {
        HtmlDocumentLexer lexer = HtmlDocumentLexer.createHtmlDocumentLexer(csrf, "/page", EnumSet.of(TaintSource.HTTP_SERVLET),
                xss, StringDataWrapperFactory.makeFactory(false));
        return lexer.lex(page, 0, page.length(), taint);
    }

    @Test
    void tagFormingTaintedOutputIsAMutationAndPlainTextPasses() throws Exception {
        XssBackend xss = new XssBackend(false, backend(" http(\"x\"):\n  request()\n  xss(html)\n  protect()\n endhttp\n"),
                NoopTaintingService.INSTANCE);
        String attack = "<p>Hello <script>alert(1)</script></p>";
        Result mutation = lex(xss, null, attack, taint(attack, "<script>alert(1)</script>"));
        assertTrue(mutation.isSyntaxMutation());
        assertTrue(xss.getXssRuleForUriOrDefault("/page").logAndIsProtect(attack, mutation.getTaintData()));
        assertTrue(EVENTS.get(EVENTS.size() - 1).startsWith("EXECUTE_RULE"), EVENTS.toString());

        String text = "<p>Hello Bob &amp; Alice</p>";
        assertSame(Result.PASS, lex(xss, null, text, taint(text, "Bob &amp; Alice")));
        String breakout = "<a title=\"x\" onclick=\"go()\">";
        assertTrue(lex(xss, null, breakout, taint(breakout, "x\" onclick=\"go()")).isSyntaxMutation());
        String value = "<a title=\"Bob\">";
        assertSame(Result.PASS, lex(xss, null, value, taint(value, "Bob")));
        String path = "<a href=/files/report.pdf>";
        assertSame(Result.PASS, lex(xss, null, path, taint(path, "report.pdf")));
    }

    @Test
    void safeInjectionLetsTaintFormFormattingTagsOnly() throws Exception {
        XssBackend xss = new XssBackend(false, backend(" http(\"x\"):\n  request()\n  xss(html, options: [safe-injection])\n  detect()\n endhttp\n"),
                NoopTaintingService.INSTANCE);
        String bold = "<div><b>hi</b></div>";
        assertFalse(lex(xss, null, bold, taint(bold, "<b>hi</b>")).isSyntaxMutation());
        String img = "<div><img src=x onerror=go()></div>";
        assertTrue(lex(xss, null, img, taint(img, "<img src=x onerror=go()>")).isSyntaxMutation());
    }
}
