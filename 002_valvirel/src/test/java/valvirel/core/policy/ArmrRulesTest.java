package valvirel.core.policy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import renlera.api.core.ArmrRule;
import renlera.api.sql.ArmrSql;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import valvirel.core.armr.ArmrCapabilitiesFactory;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.env.OSInfo;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.armr.DefaultArmrRuleEventService;
import valvirel.core.events.cef.CefEvent;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.logging.VMLog;

import static org.junit.jupiter.api.Assertions.*;

class ArmrRulesTest {

    private final List<String> events = new ArrayList<>();
    private final ArmrRuleEventService ruleEventService = new DefaultArmrRuleEventService(Extensions.RESERVED_EXTENSION_KEYS,
            (event, highFrequency) -> events.add(describe(event)), SystemEventService.NOOP);

    @BeforeAll
    static void configureLog() {
        VMLog.configureInstance(null, 0, null);
    }

    private static String describe(CefEvent event) {
        Map<String, String> ext = event.getExtensions();
        return event.getCefEventType().name() + " " + ext.get("ruleType") + " " + (ext.containsKey("reason") ? ext.get("reason") : ext.get("outcome"))
                + (ext.containsKey("cwe") ? " cwe=" + ext.get("cwe") : "");
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private ArmrRules rules(int[][] versions, OSInfo os) {
        ArmrRulesBackend<ArmrSql> sqlBackend = sqlRules -> {
            for (ArmrSql rule : sqlRules) {
                ruleEventService.processRuleLink(rule);
            }
            return !sqlRules.isEmpty();
        };
        ArmrRulesBackend none = unavailable -> {
            for (Object rule : unavailable) {
                ruleEventService.processRuleLinkError((ArmrRule) rule, "no " + ((ArmrRule) rule).getRuleType() + " protection is available in this agent");
            }
            return false;
        };
        return new ArmrRules(ArmrCapabilitiesFactory.from(versions), ArmrRuleSupportStrategy.SUPPORT_ALL,
                new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, ruleEventService), SystemEventService.NOOP,
                null, null, os, none, none, none, none, none, none, sqlBackend, none, null, null, null, null);
    }

    private static Collection<renlera.api.core.ArmrApp> read(File file) throws Exception {
        return new ArmrSourceArmrAppReader(List.<ArmrSource>of(new FileArmrSource(file))).readApps();
    }

    @Test
    void everyFamilyIsLoadedAndLinkedOrGetsALinkError() throws Exception {
        File file = new File(getClass().getResource("/renlera/all-families.armr").toURI());

        assertTrue(rules(new int[][]{{1, 0}, {2, 9}}, OSInfo.LINUX).applyArmrApps(read(file)));

        assertEquals(List.of("LOAD_RULE sql success cwe=89", "LOAD_RULE filesystem success", "LOAD_RULE http success",
                "LOAD_RULE dns success", "LOAD_RULE library success", "LOAD_RULE marshal success", "LOAD_RULE patch success",
                "LOAD_RULE process success", "LOAD_RULE rapidpatch success", "LOAD_RULE sanitization success",
                "LOAD_RULE socket success",
                "LINK_RULE marshal no marshal protection is available in this agent",
                "LINK_RULE dns no dns protection is available in this agent",
                "LINK_RULE filesystem no filesystem protection is available in this agent",
                "LINK_RULE http no http protection is available in this agent",
                "LINK_RULE process no process protection is available in this agent",
                "LINK_RULE socket no socket protection is available in this agent",
                "LINK_RULE sql success cwe=89",
                "LINK_RULE rapidpatch no rapidpatch protection is available in this agent"),
                withoutStaticBackends(events));
    }

    // library, patch and sanitization rules go to their own backends, which are not part of this test
    private static List<String> withoutStaticBackends(List<String> events) {
        List<String> kept = new ArrayList<>();
        for (String event : events) {
            if (!event.startsWith("LINK_RULE library") && !event.startsWith("LINK_RULE patch") && !event.startsWith("LINK_RULE sanitization")) {
                kept.add(event);
            }
        }
        return kept;
    }

    @Test
    void unsupportedVersionOtherOsAndMisplacedStacktraceAreLinkErrors() throws Exception {
        File file = File.createTempFile("rules", ".armr");
        file.deleteOnExit();
        Files.write(file.toPath(), ("app(\"m\"):\n requires(version: ARMR/2.8)\n"
                + " http(\"session\"):\n  request()\n  session(authenticate)\n  protect(stacktrace: \"full\")\n endhttp\n"
                + " http(\"partial\"):\n  request()\n  xss(html)\n  detect(stacktrace: \"some\")\n endhttp\n"
                + " sql(\"aix only\"):\n  injection(failed-attempt)\n  detect()\n  os(aix)\n endsql\nendapp\n").getBytes(StandardCharsets.UTF_8));

        assertFalse(rules(new int[][]{{2, 9}}, OSInfo.LINUX).applyArmrApps(read(file)));
        assertFalse(rules(new int[][]{{2, 7}, {3, 0}}, OSInfo.LINUX).applyArmrApps(read(file)));

        assertEquals(List.of("LINK_RULE http rule action stacktrace attribute is not allowed",
                "LINK_RULE http rule action stacktrace attribute is invalid",
                "LINK_RULE sql skipped",
                "LINK_RULE http agent does not support rules with 2.8 ARMR version",
                "LINK_RULE http agent does not support rules with 2.8 ARMR version",
                "LINK_RULE sql skipped"), linkEvents());
    }

    private List<String> linkEvents() {
        List<String> links = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("LINK_RULE")) {
                links.add(event);
            }
        }
        return links;
    }
}
