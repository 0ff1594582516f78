package e2e;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ControllerStandIn;

/**
 * J3, J4: java -javaagent:dist/obnonex.jar pointed at the controller stand-in (console, relay, portal).
 */
class ControllerLinkTest {

    private ControllerStandIn standIn;

    @AfterEach
    void stopStandIn() {
        if (standIn != null) {
            standIn.stop();
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static boolean await(ControllerStandIn standIn, String text, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (String.join("\n", standIn.received()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String[] settings(ControllerStandIn standIn, Path dir, String... more) {
        List<String> settings = new ArrayList<>(Arrays.asList(
                "-Dcom.obnonex.ObnonexProperties=" + dir.resolve("obnonex.properties"),
                "-Dcom.obnonex.rules.local=" + dir.resolve("rules.armr"),
                "-Dcom.obnonex.ControllerHost=127.0.0.1", "-Dcom.obnonex.ControllerPort=" + standIn.port(),
                "-Dcom.obnonex.ControllerSecure=false",
                "-Dcom.obnonex.ElasticsearchHost=127.0.0.1", "-Dcom.obnonex.ElasticsearchPort=" + standIn.port(),
                "-Dcom.obnonex.ElasticsearchSecure=false"));
        settings.addAll(Arrays.asList(more));
        return settings.toArray(new String[0]);
    }

    @Test
    void consoleRegistersWaitsForAuthorizationGetsRulesAndReusesItsCredentials(@TempDir Path dir) throws Exception {
        Path served = Files.writeString(dir.resolve("served.armr"), RulesAndEventsTest.SQL_RULE);
        standIn = ControllerStandIn.start("--port", "0", "--rules", served.toString());
        Files.createFile(dir.resolve("obnonex.properties"));
        CompletableFuture<AgentRun> firstRun = CompletableFuture.supplyAsync(() -> {
            try {
                return AgentRun.run("e2e.apps.HelloApp", settings(standIn, dir, "-Dcom.obnonex.UseSunNetHttp=false",
                        "-Dcom.obnonex.log.file=" + dir.resolve("security.log")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(await(standIn, "-> UNASSIGNED", 30), standIn.received().toString());
        standIn.authorizeAll();
        AgentRun run = firstRun.get(60, TimeUnit.SECONDS);

        assertTrue(run.output.contains("Registration successful. Assigned Instance id: 1001."), run.toString());
        assertTrue(run.output.contains("Instance awaiting authorization."), run.toString());
        assertTrue(run.output.contains("Security Rules received and applied."), run.toString());
        assertTrue(await(standIn, "rules sent to node 1001", 1), standIn.received().toString());
        // the core applies the rules the console sent
        assertTrue(Files.readString(dir.resolve("security.log")).contains("|Shop|2.8|Injection|Load Rule|"), run.toString());
        String instanceFile = Files.readString(dir.resolve("instance.obnonex.properties"));
        assertTrue(instanceFile.contains("com.obnonex.NodeId=1001") && instanceFile.contains("com.obnonex.NodePassword=ENC("),
                   instanceFile);
        String servedMd5 = standIn.received().stream().filter(l -> l.contains("(served ")).findFirst().get()
                                  .replaceAll(".*\\(served ([0-9a-f]+)\\).*", "$1");

        // second start: the saved credentials are used, the status carries the MD5 of the rules file written before
        int linesBefore = standIn.received().size();
        AgentRun secondRun = AgentRun.run("e2e.apps.HelloApp", settings(standIn, dir, "-Dcom.obnonex.UseSunNetHttp=true"));
        String secondLines = String.join("\n", standIn.received().subList(linesBefore, standIn.received().size()));
        assertTrue(secondLines.contains("jvcRulesMd5=" + servedMd5 + " (served " + servedMd5 + ") -> RULES_IN_SYNC"),
                   secondLines + "\n" + secondRun);
        assertFalse(secondLines.contains("registered node"), secondLines);
    }

    @Test
    void relayCarriesTheConsoleAndElasticsearchTraffic(@TempDir Path dir) throws Exception {
        standIn = ControllerStandIn.start("--port", "0", "--authorize");
        int relayPort = freePort();
        AgentRun run = AgentRun.run("e2e.apps.HelloApp", settings(standIn, dir, "-Dcom.obnonex.UseSunNetHttp=false",
                "-Dcom.obnonex.ShowStart=true", "-Dcom.obnonex.log.file=" + dir.resolve("security.log"),
                "-Dcom.obnonex.ControllerRelay=true", "-Dcom.obnonex.ControllerRelayPort=" + relayPort,
                "-Dcom.obnonex.ElasticsearchRelay=true", "-Dcom.obnonex.ElasticsearchRelayPort=" + freePort()));

        // the agent only knows the relay's port: what reaches the stand-in went through the relay child process
        assertTrue(run.output.contains("Controller endpoint configuration: localhost:" + relayPort), run.toString());
        assertTrue(run.output.contains("Security Rules received and applied."), run.toString());
        assertTrue(await(standIn, "registered node 1001", 1) && await(standIn, "HEAD / [instance]", 1),
                   standIn.received().toString());
        // the stand-in's own rules file (no --rules) is valid ARMR
        String events = Files.readString(dir.resolve("security.log"));
        assertFalse(events.contains("Syntax Error"), events);
    }

    @Test
    void portalRequestsAreSignedAndSendTheTokenBack(@TempDir Path dir) throws Exception {
        standIn = ControllerStandIn.start("--port", "0", "--authorize");
        AgentRun run = AgentRun.run("e2e.apps.HelloApp",
                "-Dcom.obnonex.ObnonexProperties=" + dir.resolve("obnonex.properties"),
                "-Dcom.obnonex.rules.local=" + dir.resolve("rules.armr"),
                "-Dcom.obnonex.ControllerHost=127.0.0.1", "-Dcom.obnonex.ControllerPort=" + standIn.port(),
                "-Dcom.obnonex.ControllerSecure=false", "-Dcom.obnonex.OrgId=org-1",
                "-Dcom.obnonex.accessKey=AKIDE2E", "-Dcom.obnonex.secretKey=secret");

        String lines = String.join("\n", standIn.received());
        assertTrue(run.output.contains("Security Rules received and applied."), run.toString());
        assertTrue(lines.contains("POST /api/2/agents [portal orgId=org-1, AWS4-HMAC-SHA256 Credential=AKIDE2E/"), lines);
        assertTrue(lines.contains("issued X-WTK-Token"), lines);
        assertTrue(lines.contains("GET /api/2/agents/file/jvc.rules") && lines.contains("(kept)"), lines);
        assertFalse(lines.contains("STALE") || lines.contains("WRONG"), lines);
    }
}
