package valvirel.core.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valvirel.core.accessors.ServletAccessors;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OptionDescriptor;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.config.Flag;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.deserial.DeserialConfiguration;
import valvirel.core.env.ServletApiVersion;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.proxies.ObjectProxy;
import valvirel.core.proxies.ObjectProxyMethod;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.tainting.NoopTaintingService;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintingService;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.xss.XssBackend;

// Jakarta servlet objects (java.lang.reflect.Proxy) recording what the traps do to them, and ServletRequestTraps and
// ServletResponseTraps built as AgentInitialization builds them.
final class HttpFixture {
    static final ServletAccessors ACCESSORS = new ServletAccessors(ServletApiVersion.JAKARTA);

    // marks every string containing "evil" as request input
    static final TaintingService TAINTING = new NoopTaintingService() {
        @Override
        public TaintData[] getTaintData(String string) {
            if (string == null || !string.contains("evil")) {
                return null;
            }
            TaintData[] taint = new TaintData[string.length()];
            java.util.Arrays.fill(taint, new TaintData(valvirel.core.tainting.TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION));
            return taint;
        }

        @Override
        public boolean isTaintingEnabled() {
            return true;
        }

        @Override
        public TaintData[] getTaintData(byte[] bytes) {
            return getTaintData(new String(bytes, StandardCharsets.ISO_8859_1));
        }
    };

    final String method;
    final String uri;
    final Map<String, String> headers = new HashMap<>();
    final Map<String, String> parameters = new HashMap<>();
    final Map<String, Object> attributes = new HashMap<>();
    final List<String> log = new ArrayList<>();
    String sessionId = "S1";
    boolean sessionExists = true;
    Runnable servletBody = () -> { };
    byte[] body = new byte[0];
    // what the servlet writes through the response's writer or output stream
    final StringWriter written = new StringWriter();
    final PrintWriter writer = new PrintWriter(written);
    final jakarta.servlet.ServletOutputStream stream = new jakarta.servlet.ServletOutputStream() {
        @Override
        public void write(int b) {
            written.write(b);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(jakarta.servlet.WriteListener listener) {
        }
    };

    // the request body as a jakarta.servlet.ServletInputStream
    public static final class BodyStream extends ObjectProxy {
        private final java.io.InputStream in;

        BodyStream(byte[] body) {
            super(HttpFixture.class.getClassLoader(), "jakarta.servlet.ServletInputStream");
            this.in = new java.io.ByteArrayInputStream(body);
        }

        @ObjectProxyMethod
        public int read() throws java.io.IOException {
            return in.read();
        }
    }

    HttpFixture(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    private static AgentOptions options() {
        List<OptionDescriptor<?>> keys = new ArrayList<>(OptionDescriptor.discoverConstants(UserOptionsAgentConfig.class));
        keys.addAll(OptionDescriptor.discoverConstants(DebugOptionsAgentConfig.class));
        return AgentOptions.create(keys, new Properties(), OptionSource.OBNONEX_PROPERTIES_FILE);
    }

    static ServletRequestTraps traps(HttpRuleBackend rules) {
        AgentOptions options = options();
        ServletRequestTraps.setTrackRequestContext(true);
        return new ServletRequestTraps(false, rules, TAINTING,
                new DeserialBackend(false, new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, null), new String[0], new DeserialConfiguration(0)),
                options.get(UserOptionsAgentConfig.SESSION_COOKIE_NAME), ACCESSORS, source -> null,
                options.get(UserOptionsAgentConfig.REDUCE_TAINT_METADATA), ServletApiVersion.JAKARTA);
    }

    static ServletResponseTraps responseTraps(HttpRuleBackend rules) {
        AgentOptions options = options();
        return new ServletResponseTraps(false, new XssBackend(false, rules, TAINTING), TAINTING, new NaiveTaintDataOperations(TAINTING.maxTaintSize()),
                rules, ClassNameMatcher.fromSlashOrDotNames("weblogic/servlet/internal/ServletOutputStreamImpl", "weblogic/servlet/jsp/JspWriterImpl"),
                new DisableOutputVerifiers(options.get(DebugOptionsAgentConfig.DISABLE_OUTPUT_VERIFIERS).getValue()),
                Flag.getBoolean("com.obnonex.BufferlessLexing"), options.get(UserOptionsAgentConfig.LEXER_BYTE_ENCODING),
                options.get(DebugOptionsAgentConfig.DISABLE_BYTE_LEXING), options.get(DebugOptionsAgentConfig.DISABLE_NON_ASCII_LEXING), ACCESSORS,
                StringDataWrapperFactory.makeFactory(options.get(UserOptionsAgentConfig.FAST_STRING_LEXING).getValue()));
    }

    private Object proxy(String type, java.lang.reflect.InvocationHandler handler) throws Exception {
        Class<?> face = Class.forName(type);
        return Proxy.newProxyInstance(face.getClassLoader(), new Class<?>[]{face}, handler);
    }

    Object session() throws Exception {
        return proxy("jakarta.servlet.http.HttpSession", (p, m, a) -> {
            switch (m.getName()) {
                case "getId": return sessionId;
                case "isNew": return false;
                case "getAttribute": return attributes.get(a[0]);
                case "setAttribute": attributes.put((String) a[0], a[1]); return null;
                case "getAttributeNames": return Collections.enumeration(new ArrayList<>(attributes.keySet()));
                case "invalidate": log.add("invalidate " + sessionId); sessionExists = false; attributes.clear(); return null;
                default: return null;
            }
        });
    }

    Object request() throws Exception {
        return proxy("jakarta.servlet.http.HttpServletRequest", (p, m, a) -> {
            switch (m.getName()) {
                case "getMethod": return method;
                case "getRequestURI": return uri;
                case "getHeader": return headers.get(a[0]);
                case "getParameter": return parameters.get(a[0]);
                case "getServerName": return "app.example.com";
                case "getLocalAddr": return "10.0.0.1";
                case "getLocalPort": return 8080;
                case "getInputStream": return new BodyStream(body).getImpl();
                case "getUserPrincipal": return (Principal) () -> "bob";
                case "getSession":
                    if (!sessionExists && Boolean.TRUE.equals(a[0])) {
                        sessionExists = true;
                        sessionId = "S2";
                    }
                    return sessionExists ? session() : null;
                default: return null;
            }
        });
    }

    Object response() throws Exception {
        return proxy("jakarta.servlet.http.HttpServletResponse", (p, m, a) -> {
            switch (m.getName()) {
                case "sendError": log.add("sendError " + a[0] + " " + a[1]); return null;
                case "setHeader": log.add("header " + a[0] + ": " + a[1]); return null;
                case "containsHeader":
                case "isCommitted": return false;
                case "getContentType": return "text/html";
                case "getWriter": return writer;
                case "getOutputStream": return stream;
                default: return null;
            }
        });
    }

    Object servlet() throws Exception {
        return proxy("jakarta.servlet.Servlet", (p, m, a) -> {
            if (m.getName().equals("service")) {
                log.add("service");
                servletBody.run();
            }
            return null;
        });
    }
}
