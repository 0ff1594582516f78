package e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ExampleApp;

/**
 * J8-J17: the example application (stubs/target/example-app.jar) under java -javaagent:dist/obnonex.jar, started once
 * with stubs/example-app.armr and once with its rules turned to detect(). Each test sends a harmless request and an
 * attack: the protect run refuses the attack, the detect run lets it through, and both write its CEF line.
 */
class ProtectionsTest {
    private static final File STUBS = new File(AgentRun.DIST.getAbsoluteFile().getParentFile(), "stubs");
    private static final Pattern TOKEN = Pattern.compile("name=\"_obnonex_csrf_token\" value=\"([0-9a-f]+)\"");
    private static final String PASSWD = "../../../../../../etc/passwd";

    @TempDir
    static Path dir;
    private static App protect;
    private static App detect;

    /** The example application running under the agent, with its security log file. */
    private static final class App {
        final String action;
        final int port;
        final Path log;
        final Path output;
        final Process process;
        final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        App(String action, String rules) throws Exception {
            this.action = action;
            port = ControllerLinkTest.freePort();
            log = dir.resolve(action + ".log");
            output = dir.resolve(action + ".out");
            Path rulesFile = Files.writeString(dir.resolve(action + ".armr"), rules);
            process = new ProcessBuilder(AgentRun.JAVA, "-javaagent:" + new File(AgentRun.DIST, "obnonex.jar").getAbsolutePath(),
                    "-Dcom.obnonex.ControllerPresent=false", "-Dcom.obnonex.rules.local=" + rulesFile, "-Dcom.obnonex.log.file=" + log,
                    "-Djava.library.path=" + System.getProperty("java.home") + File.separator + "lib",
                    "-jar", new File(STUBS, "target/example-app.jar").getPath(), "--port", Integer.toString(port))
                    .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        }

        void awaitStart() throws Exception {
            for (int i = 0; i < 600 && !Files.readString(output).contains("example application on"); i++) {
                assertTrue(process.isAlive(), Files.readString(output));
                Thread.sleep(100);
            }
            assertTrue(Files.readString(output).contains("example application on"), Files.readString(output));
        }

        HttpRequest.Builder request(String pathAndQuery) {
            return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery));
        }

        HttpResponse<String> get(String path, String... parameters) throws Exception {
            return send(request(path + "?" + form(parameters)));
        }

        // a form's POST as a browser sends it, from the application's own origin
        HttpResponse<String> post(String path, String... parameters) throws Exception {
            return send(request(path).header("Origin", "http://127.0.0.1:" + port).header("Content-Type",
                    "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form(parameters))));
        }

        HttpResponse<String> upload(String path, HttpRequest.BodyPublisher body) throws Exception {
            return send(request(path).POST(body));
        }

        HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        // the form's token, as the agent wrote it into the page
        String token(String page) throws Exception {
            Matcher token = TOKEN.matcher(get(page, "name", "Bob").body());
            assertTrue(token.find());
            return token.group(1);
        }

        // the CEF line of the rule's execution with this run's action and the text
        String event(String rule, String text) throws Exception {
            List<String> lines = List.of();
            for (int i = 0; i < 100; i++) {
                lines = Files.exists(log) ? Files.readAllLines(log) : List.of();
                for (String line : lines) {
                    if (line.contains("|" + rule + "|Execute Rule|") && line.contains(" act=" + action + " ") && line.contains(text)) {
                        return line;
                    }
                }
                Thread.sleep(100);
            }
            throw new AssertionError("no " + action + " event of " + rule + " with " + text + " in\n" + String.join("\n", lines));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        String rules = Files.readString(new File(STUBS, "example-app.armr").toPath());
        protect = new App("protect", rules);
        detect = new App("detect", rules.replace("protect(", "detect("));
        protect.awaitStart();
        detect.awaitStart();
    }

    @AfterAll
    static void stop() throws Exception {
        for (App app : Arrays.asList(protect, detect)) {
            if (app != null) {
                app.process.destroy();
                app.process.waitFor();
            }
        }
    }

    private static String form(String... parameters) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < parameters.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    private static HttpRequest.BodyPublisher serialized(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray());
    }

    @Test
    void j8SqlInjection() throws Exception {
        String injection = "x' OR '1'='1";
        assertEquals("alice@example.com\n", protect.get("/sql", "name", "alice").body());
        assertEquals(500, protect.get("/sql", "name", injection).statusCode());
        protect.event("SQL injection", "httpRequestUri=/sql");
        assertEquals("alice@example.com\nbob@example.com\n", detect.get("/sql", "name", injection).body());
        detect.event("SQL injection", "httpRequestUri=/sql");
        assertEquals(500, detect.get("/sql", "name", "x'").statusCode());
        detect.event("SQL errors", "error code 42000");
    }

    @Test
    void j9CrossSiteScripting() throws Exception {
        String script = "<script>alert(1)</script>";
        for (String page : Arrays.asList("/hello.jsp", "/writer", "/stream")) {
            assertTrue(protect.get(page, "name", "Bob").body().contains("<p>Hello Bob</p>"), page);
            assertFalse(protect.get(page, "name", script).body().contains(script), page);
            protect.event("XSS", "httpRequestUri=" + page + " ");
            assertTrue(detect.get(page, "name", script).body().contains("<p>Hello " + script + "</p>"), page);
            detect.event("XSS", "httpRequestUri=" + page + " ");
        }
    }

    @Test
    void j10CrossSiteRequestForgery() throws Exception {
        for (String page : Arrays.asList("/hello.jsp", "/writer", "/stream")) {
            assertEquals("<p>Thank you for your comment: Nice</p>",
                    protect.post("/form", "comment", "Nice", "_obnonex_csrf_token", protect.token(page)).body(), page);
        }
        String token = protect.token("/hello.jsp");
        assertEquals(403, protect.post("/form", "comment", "Nice").statusCode());
        protect.event("CSRF token", "reason=Request CSRF token is missing");
        HttpResponse<String> crossOrigin = protect.send(protect.request("/form").header("Origin", "http://evil.example.org")
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
                        form("comment", "Nice", "_obnonex_csrf_token", token))));
        assertEquals("<p>Thank you for your comment: null</p>", crossOrigin.body());
        protect.event("CSRF origin", "httpHeadersOrigin=http://evil.example.org");
        HttpResponse<String> noOrigin = protect.send(protect.request("/form").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form("comment", "Nice", "_obnonex_csrf_token", token))));
        assertEquals("<p>Thank you for your comment: null</p>", noOrigin.body());
        protect.event("CSRF origin", "reason=Missing source origin");
        assertEquals("<p>Thank you for your comment: Nice</p>", detect.post("/form", "comment", "Nice").body());
        detect.event("CSRF token", "reason=Request CSRF token is missing");
    }

    @Test
    void j11MethodsHeadersAndRedirects() throws Exception {
        HttpResponse<String> local = protect.get("/redirect", "to", "/sql");
        assertEquals(302, local.statusCode());
        assertEquals("DENY", local.headers().firstValue("X-Frame-Options").orElse(null));
        assertEquals(403, protect.get("/redirect", "to", "http://evil.example.org/").statusCode());
        protect.event("Open redirect", "value=http://evil.example.org/");
        assertEquals("", protect.send(protect.request("/sql?name=alice").PUT(HttpRequest.BodyPublishers.noBody())).body());
        protect.event("Methods", "value=PUT");
        assertEquals("http://evil.example.org/", detect.get("/redirect", "to", "http://evil.example.org/").headers().firstValue("Location").orElse(null));
        detect.event("Open redirect", "value=http://evil.example.org/");
    }

    @Test
    void j12Sanitization() throws Exception {
        String token = protect.token("/hello.jsp");
        assertEquals("<p>Thank you for your comment: Nice shop</p>",
                protect.post("/form", "comment", "Nice shop", "_obnonex_csrf_token", token).body());
        assertEquals("<p>Thank you for your comment: null</p>",
                protect.post("/form", "comment", "x' or 1=1 --", "_obnonex_csrf_token", token).body());
        protect.event("Comments", "reason=request parameter 'comment'");
        assertEquals("<p>Thank you for your comment: x' or 1=1 --</p>", detect.post("/form", "comment", "x' or 1=1 --").body());
        detect.event("Comments", "reason=request parameter 'comment'");
    }

    @Test
    void j13PathTraversal() throws Exception {
        assertEquals("written by java.io", protect.get("/io", "name", "io.txt", "text", "written by java.io").body());
        assertEquals("written by java.nio", protect.get("/nio", "name", "nio.txt", "text", "written by java.nio").body());
        for (String page : Arrays.asList("/io", "/nio")) {
            assertEquals(500, protect.get(page, "name", PASSWD).statusCode());
            protect.event("Path traversal", "httpRequestUri=" + page + " ");
            assertTrue(detect.get(page, "name", PASSWD).body().startsWith("root:"));
            detect.event("Path traversal", "httpRequestUri=" + page + " ");
        }
    }

    @Test
    void j14ProcessExecution() throws Exception {
        assertEquals("hello\n", protect.get("/exec", "text", "hello").body());
        assertEquals(500, protect.get("/exec", "text", "hello;id").statusCode());
        protect.event("Shell injection", "value=/bin/sh -c echo hello;id");
        assertTrue(detect.get("/exec", "text", "hello;id").body().contains("uid="));
        detect.event("Shell injection", "value=/bin/sh -c echo hello;id");
    }

    @Test
    void j15SocketsAndLookups() throws Exception {
        String port = Integer.toString(protect.port);
        assertEquals("connected to 127.0.0.1:" + port, protect.get("/connect", "host", "127.0.0.1", "port", port).body());
        assertTrue(protect.get("/connect", "host", "127.0.0.2", "port", port).body().contains("SecurityException"));
        protect.event("Internal host", "value=127.0.0.2:" + port);
        assertEquals("127.0.0.1", protect.get("/lookup", "host", "127.0.0.1").body());
        assertEquals(500, protect.get("/lookup", "host", "localhost").statusCode());
        protect.event("Lookup", "value=localhost");
        assertFalse(detect.get("/connect", "host", "127.0.0.2", "port", port).body().contains("SecurityException"));
        detect.event("Internal host", "value=127.0.0.2:" + port);
        assertEquals("127.0.0.1", detect.get("/lookup", "host", "localhost").body());
        detect.event("Lookup", "value=localhost");
    }

    @Test
    void j16NativeLibraryLoading() throws Exception {
        assertEquals("loaded", protect.get("/load", "name", "attach").body());
        assertEquals(500, protect.get("/load", "name", "evil").statusCode());
        protect.event("Native code", "path=evil");
        assertTrue(detect.get("/load", "name", "evil").body().startsWith("not loaded: no evil in java.library.path"));
        detect.event("Native code", "path=evil");
    }

    @Test
    void j17DeserializationAndXml() throws Exception {
        assertEquals("read java.lang.String", protect.upload("/deserialize", serialized("hello")).body());
        Path refused = dir.resolve("refused");
        assertEquals(500, protect.upload("/deserialize", serialized(new ExampleApp.Job("touch", refused.toString()))).statusCode());
        protect.event("Deserialization", "value=touch " + refused);
        Path detected = dir.resolve("detected");
        assertEquals("read stubs.ExampleApp$Job", detect.upload("/deserialize", serialized(new ExampleApp.Job("touch", detected.toString()))).body());
        detect.event("Deserialization", "value=touch " + detected);
        for (int i = 0; i < 50 && !Files.exists(detected); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(detected));
        assertFalse(Files.exists(refused));

        String entity = "<?xml version=\"1.0\"?><!DOCTYPE g [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><g>&e;</g>";
        String laughs = "<?xml version=\"1.0\"?><!DOCTYPE g [<!ENTITY a \"ha\"><!ENTITY b \"&a;&a;&a;&a;&a;&a;&a;&a;&a;&a;&a;&a;\">]><g>&b;</g>";
        assertEquals("read hello", protect.upload("/xml", HttpRequest.BodyPublishers.ofString("<g>hello</g>")).body());
        assertEquals(500, protect.upload("/xml", HttpRequest.BodyPublishers.ofString(entity)).statusCode());
        protect.event("XXE", "external source: SYSTEM \"file:///etc/passwd\"");
        assertEquals(500, protect.upload("/xml", HttpRequest.BodyPublishers.ofString(laughs)).statusCode());
        protect.event("XXE", "&a;&a;");
        assertTrue(detect.upload("/xml", HttpRequest.BodyPublishers.ofString(entity)).body().startsWith("read root:"));
        detect.event("XXE", "external source: SYSTEM \"file:///etc/passwd\"");
    }
}
