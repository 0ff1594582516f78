// Stands in for the management console (REST API), its Elasticsearch and the Web Portal (SigV4 REST API) that the
// agent's controller link (obnonex.controller / obnonex.connectivity) talks to. One HTTP server on 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Usage: java -jar stubs/target/stubs-1.0.0.jar --port N [--rules FILE] [--authorize] [--poll-interval S]
 * [--api-discovery] [--legacy]. Control routes: POST /standin/authorize, POST /standin/apiDiscovery.
 */
public final class ControllerStandIn {
    private static final Pattern RULES_MD5 = Pattern.compile("\"jvcRulesMd5\":\"([0-9a-fA-F]*)\"");
    private static final Pattern INDEX_NAME = Pattern.compile("\"_index\":\\s*\"([^\"]*)\"");
    private static final String DEFAULT_RULES = "# rules served by the controller stand-in\n";

    private static final class Node {
        final String password;
        volatile boolean authorized;

        Node(String password, boolean authorized) {
            this.password = password;
            this.authorized = authorized;
        }
    }

    private final HttpServer server;
    private final File rulesFile;
    private final int pollInterval;
    private final boolean legacyOnly;
    private volatile boolean authorizeOnRegistration;
    private volatile boolean apiDiscovery;
    private final Map<String, Node> nodes = new ConcurrentHashMap<>();
    private final AtomicLong nextNodeId = new AtomicLong(1001);
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile String issuedToken;

    private ControllerStandIn(int port, File rulesFile, boolean authorize, int pollInterval, boolean apiDiscovery,
                              boolean legacyOnly) throws IOException {
        this.rulesFile = rulesFile;
        this.authorizeOnRegistration = authorize;
        this.pollInterval = pollInterval;
        this.apiDiscovery = apiDiscovery;
        this.legacyOnly = legacyOnly;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                print("error: " + e);
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        print("listening on 127.0.0.1:" + port() + ", rules " + (rulesFile == null ? "(built-in)" : rulesFile));
    }

    public static ControllerStandIn start(String... args) throws IOException {
        int port = 0;
        int poll = 15;
        File rules = null;
        boolean authorize = false;
        boolean discovery = false;
        boolean legacy = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--rules": rules = new File(args[++i]); break;
                case "--poll-interval": poll = Integer.parseInt(args[++i]); break;
                case "--authorize": authorize = true; break;
                case "--api-discovery": discovery = true; break;
                case "--legacy": legacy = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        return new ControllerStandIn(port, rules, authorize, poll, discovery, legacy);
    }

    public static void main(String[] args) throws IOException {
        start(args);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every line printed so far. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    public void authorizeAll() {
        authorizeOnRegistration = true;
        for (Map.Entry<String, Node> node : nodes.entrySet()) {
            node.getValue().authorized = true;
        }
        print("all nodes authorized");
    }

    public void requestApiDiscovery() {
        apiDiscovery = true;
        print("API discovery requested");
    }

    private void print(String line) {
        received.add(line);
        System.out.println("[stand-in] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readBody(exchange);
        String host = exchange.getRequestHeaders().getFirst("Host");
        print(method + " " + exchange.getRequestURI() + describeAuthentication(exchange, body)
              + (host == null || host.endsWith(":" + port()) ? "" : " (Host: " + host + ")"));

        if (path.equals("/standin/authorize")) {
            authorizeAll();
            reply(exchange, 200, "text/plain", new byte[0]);
        } else if (path.equals("/standin/apiDiscovery")) {
            requestApiDiscovery();
            reply(exchange, 200, "text/plain", new byte[0]);
        } else if (method.equals("POST") && (path.equals("/api/nodes") || path.equals("/api/2/agents"))) {
            register(exchange, body);
        } else if (method.equals("PUT") && path.matches("/api/nodes/[^/]+/status|/api/2/agents/status")) {
            status(exchange, body);
        } else if (method.equals("GET") && path.matches("/api/files/jvc.rules|/api/2/agents/file/jvc.rules")) {
            rules(exchange);
        } else if (method.equals("HEAD") && (path.equals("/") || path.equals("/events/2"))) {
            reply(exchange, 200, null, null);
        } else if (method.equals("POST") && path.equals("/_bulk")) {
            bulk(exchange, body);
        } else if (method.equals("POST") && path.equals("/events/2")) {
            print("portal events: " + new String(body, StandardCharsets.UTF_8));
            reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && path.equals("/api_discovery/1")) {
            print("portal API discovery: " + new String(body, StandardCharsets.UTF_8));
            reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, "text/plain", "unknown route".getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(new ByteArrayInputStream(in.readAllBytes()));
        }
        return in.readAllBytes();
    }

    // Portal requests carry X-WTK-OrgId, a SigV4 Authorization and, once issued, the token; the others Basic auth.
    private String describeAuthentication(HttpExchange exchange, byte[] body) throws IOException {
        String orgId = exchange.getRequestHeaders().getFirst("X-WTK-OrgId");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (orgId == null) {
            return authorization == null ? "" : " [" + basicUser(authorization) + "]";
        }
        String contentHash = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        String token = exchange.getRequestHeaders().getFirst("X-WTK-Token");
        String expectedToken = "Bearer " + issuedToken;
        return " [portal orgId=" + orgId + ", " + authorization
               + ", x-amz-date=" + exchange.getRequestHeaders().getFirst("x-amz-date")
               + ", x-amz-content-sha256 " + (sha256Hex(body).equals(contentHash) ? "matches body" : "WRONG")
               + ", X-WTK-Token=" + token + (token == null ? "" : token.equals(expectedToken) ? " (kept)" : " (STALE)")
               + "]";
    }

    private static String basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return decoded.substring(0, Math.max(0, decoded.indexOf(':')));
    }

    private void register(HttpExchange exchange, byte[] body) throws IOException {
        String nodeId = Long.toString(nextNodeId.getAndIncrement());
        String password = UUID.randomUUID().toString().replace("-", "");
        nodes.put(nodeId, new Node(password, authorizeOnRegistration));
        print("registered node " + nodeId + (authorizeOnRegistration ? " (authorized)" : " (awaiting authorization)")
              + ": " + new String(body, StandardCharsets.UTF_8));
        issueTokenIfPortal(exchange);
        String json = "{\"nodeId\":" + nodeId + ",\"password\":\"" + password + "\"}";
        reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void issueTokenIfPortal(HttpExchange exchange) {
        if (exchange.getRequestHeaders().getFirst("X-WTK-OrgId") != null
            && exchange.getRequestHeaders().getFirst("X-WTK-Token") == null) {
            issuedToken = "token-" + UUID.randomUUID().toString().substring(0, 8);
            exchange.getResponseHeaders().add("X-WTK-Token", issuedToken);
            print("issued X-WTK-Token " + issuedToken);
        }
    }

    /** The node named by the credentials (Basic, or X-WTK-Auth for the portal), or the status code refusing them. */
    private Object authenticate(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("X-WTK-Auth");
        if (authorization == null) {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
        }
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return 401;
        }
        String[] idAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6)),
                                            StandardCharsets.UTF_8).split(":", 2);
        Node node = nodes.get(idAndPassword[0]);
        if (node == null) {
            return 404;
        }
        return idAndPassword.length == 2 && node.password.equals(idAndPassword[1]) ? (Object) idAndPassword[0] : 401;
    }

    private void status(HttpExchange exchange, byte[] body) throws IOException {
        Object nodeId = authenticate(exchange);
        if (nodeId instanceof Integer) {
            print("status refused: " + nodeId);
            reply(exchange, (Integer) nodeId, null, null);
            return;
        }
        String json = new String(body, StandardCharsets.UTF_8);
        Matcher md5 = RULES_MD5.matcher(json);
        String reportedMd5 = md5.find() ? md5.group(1) : null;
        String servedMd5 = HexFormat.of().formatHex(digest("MD5", rulesBytes()));
        String status = !nodes.get(nodeId).authorized ? "UNASSIGNED"
                        : servedMd5.equalsIgnoreCase(reportedMd5) ? "RULES_IN_SYNC" : "RULES_UPDATE_PENDING";
        print("status of node " + nodeId + ": jvcRulesMd5=" + reportedMd5 + " (served " + servedMd5 + ") -> " + status
              + "; " + json);
        issueTokenIfPortal(exchange);
        String response = "{\"status\":\"" + status + "\",\"pollInterval\":" + pollInterval
                          + ",\"eventsBatchSize\":1000" + (legacyOnly ? "" : ",\"apiVersions\":[2]")
                          + ",\"apiDiscovery\":\"" + (apiDiscovery ? "ENABLED" : "DISABLED") + "\"}";
        reply(exchange, 200, "application/json", response.getBytes(StandardCharsets.UTF_8));
    }

    private void rules(HttpExchange exchange) throws IOException {
        Object nodeId = authenticate(exchange);
        if (nodeId instanceof Integer) {
            reply(exchange, (Integer) nodeId, null, null);
            return;
        }
        byte[] rules = rulesBytes();
        print("rules sent to node " + nodeId + " (" + rules.length + " bytes)");
        reply(exchange, 200, "application/octet-stream", rules);
    }

    private byte[] rulesBytes() throws IOException {
        return rulesFile == null ? DEFAULT_RULES.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(rulesFile.toPath());
    }

    // Elasticsearch bulk API: pairs of action line + document; one item per action in the answer.
    private void bulk(HttpExchange exchange, byte[] body) throws IOException {
        String[] lines = new String(body, StandardCharsets.UTF_8).split("\n");
        StringBuilder items = new StringBuilder();
        boolean errors = false;
        for (int i = 0; i + 1 < lines.length; i += 2) {
            Matcher index = INDEX_NAME.matcher(lines[i]);
            String indexName = index.find() ? index.group(1) : "";
            String document = lines[i + 1].trim();
            boolean valid = document.startsWith("{") && document.endsWith("}");
            errors |= !valid;
            print((indexName.equals("api_discovery") ? "API discovery" : "event") + " -> " + indexName + ": "
                  + document);
            items.append(items.length() == 0 ? "" : ",").append("{\"index\":{\"_index\":\"").append(indexName)
                 .append(valid ? "\",\"status\":201,\"result\":\"created\"}}"
                               : "\",\"status\":400,\"error\":{\"type\":\"mapper_parsing_exception\","
                                 + "\"reason\":\"failed to parse\"}}}");
        }
        String response = "{\"took\":1,\"errors\":" + errors + ",\"items\":[" + items + "]}";
        reply(exchange, 200, "application/json", response.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body == null || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String sha256Hex(byte[] data) {
        return HexFormat.of().formatHex(digest("SHA-256", data));
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
