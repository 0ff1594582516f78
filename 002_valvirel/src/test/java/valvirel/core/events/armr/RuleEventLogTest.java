package valvirel.core.events.armr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.events.RemoteEventLogger;
import valvirel.core.events.SecurityLogOutputTest;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.engine.DefaultSystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.events.limits.LogThresholdReachedEventCallback;
import valvirel.core.events.limits.ThresholdRuleLimiterFactory;

/** Rule events made as the rules code makes them, written to the security log file the user set. */
public class RuleEventLogTest {

    private static final String CEF_RULE = "CEF:0\\|ARMR:ARMR\\|Demo mod\\|2\\.8\\|Deny shell\\|";
    private static final String MANDATORY = "rt=[^=]+ dvchost=testhost procid=4242 appVersion=3 ruleType=process securityFeature=Process Forking ";
    private static final String METADATA = " owner=team-x";

    @TempDir
    Path dir;
    private File log;
    private ArmrActionableRule rule;

    @BeforeEach
    public void setUp() throws Exception {
        File rules = dir.resolve("rules.armr").toFile();
        Files.write(rules.toPath(), ("app(\"Demo mod\"):\n  requires(version: ARMR/2.8)\n  version(3)\n"
            + "  process(\"Deny shell\"):\n    metadata(owner: \"team-x\", loggable: [owner])\n    execute(\"/bin/sh\")\n"
            + "    protect(message: \"shell denied\", severity: High, stacktrace: full)\n  endprocess\nendapp\n").getBytes());
        List<ArmrSource> sources = Collections.<ArmrSource>singletonList(new FileArmrSource(rules));
        ArmrApp app = new ArmrSourceArmrAppReader(sources).readApps().iterator().next();
        rule = (ArmrActionableRule) app.getRules().get(0);
        log = dir.resolve("security.log").toFile();
        System.setProperty("com.obnonex.log.file", log.getPath());
    }

    @AfterEach
    public void tearDown() throws Exception {
        SecurityLogOutputTest.resetLogging();
    }

    private DefaultArmrRuleEventService ruleEvents(RemoteEventLogger remote) {
        CefEventService cefService = SecurityLogOutputTest.cefService(remote);
        return new DefaultArmrRuleEventService(Extensions.RESERVED_EXTENSION_KEYS, cefService,
            new DefaultSystemEventService(cefService, "Sentinel Agent", "1.0", "Engine"));
    }

    @Test
    public void ruleAndEngineEventsInTheLogFile() throws Exception {
        DefaultArmrRuleEventService ruleEvents = ruleEvents(RemoteEventLogger.NOOP);
        ruleEvents.processRuleLoad(rule);
        ruleEvents.processRuleLinkError(rule, "unsupported ARMR version");
        ArmrRuleEvent execution = ArmrRuleEventCreator.createRuleExecutionEvent(rule, "default message");
        execution.addUserExtension("shell-name", "sh   -c");
        execution.addUserExtension("msg", "spoofed");
        ruleEvents.processEvent(execution, false);

        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(5, lines.size(), lines.toString());
        assertTrue(lines.get(0).matches(CEF_RULE + "Load Rule\\|Low\\|" + MANDATORY + "outcome=success" + METADATA), lines.get(0));
        assertTrue(lines.get(1).matches(CEF_RULE + "Link Rule\\|Very-High\\|" + MANDATORY
            + "outcome=failure reason=unsupported ARMR version" + METADATA), lines.get(1));
        assertTrue(lines.get(2).matches(".*\\|Engine\\|Execute Rule\\|Low\\|.* msg=CEF extension key 'shell-name' does not "
            + "conform to the CEF specification and was replaced by 'shellName'"), lines.get(2));
        assertTrue(lines.get(3).matches(".*\\|Engine\\|Execute Rule\\|Low\\|.* msg=CEF extension key 'msg' is reserved and cannot be used"));
        // the stack trace starts below the agent's frames; its new lines are escaped
        assertTrue(lines.get(4).matches(CEF_RULE + "Execute Rule\\|High\\|" + MANDATORY + "act=protect msg=shell denied "
            + "stacktrace=(?!valvirel)[^\\\\]+(\\\\n[^\\\\]+)+ shellName=sh -c" + METADATA), lines.get(4));
    }

    @Test
    public void thresholdLimiterHoldsBackEventsAboveTheLimit() throws Exception {
        final List<String> delivered = new ArrayList<String>();
        DefaultArmrRuleEventService ruleEvents = ruleEvents((message, headers, extensions) -> delivered.add(message));
        ArmrRuleLimiter limiter = new ThresholdRuleLimiterFactory(2, 60000, new LogThresholdReachedEventCallback(ruleEvents)).newRuleLimiter();
        for (int i = 0; i < 4; i++) // as the rule wrappers log an execution
            ruleEvents.processEvent(ArmrRuleEventCreator.createRuleExecutionEvent(rule, "x"), limiter.isAboveLimit(rule));

        String threshold = CEF_RULE + "Execute Rule\\|Low\\|" + MANDATORY
            + "msg=Events count reached 2 threshold\\. Events delivery will resume after 60 seconds\\." + METADATA;
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(5, lines.size());
        assertTrue(lines.get(2).matches(threshold), lines.get(2));
        assertEquals(3, delivered.size());
        assertTrue(delivered.get(2).matches(threshold));
    }

    @Test
    public void limiterCountsAgainAfterTheResetInterval() throws Exception {
        ArmrRuleLimiter limiter = new ThresholdRuleLimiterFactory(1, 300, new LogThresholdReachedEventCallback(ruleEvents(RemoteEventLogger.NOOP))).newRuleLimiter();
        assertFalse(limiter.isAboveLimit(rule));
        assertTrue(limiter.isAboveLimit(rule));
        Thread.sleep(350);
        assertFalse(limiter.isAboveLimit(rule));
        assertEquals(1, Files.readAllLines(log.toPath()).size()); // one threshold event
    }
}
