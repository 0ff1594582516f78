package renlera.java.parser;

import org.junit.jupiter.api.Test;
import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.java.ArmrPrimitives;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ArmrSourceArmrAppReaderTest {

    private static ArmrSource text(String path, String text) {
        return new ArmrSource() {
            @Override
            public String getAbsoluteFilePath() {
                return path;
            }

            @Override
            public BufferedReader openReader() {
                return new BufferedReader(new StringReader(text));
            }
        };
    }

    private static String mod(String name, String version, String rules) {
        return "app(\"" + name + "\"):\n requires(version: ARMR/2.8)\n" + (version == null ? "" : " version(" + version + ")\n")
                + rules + "endapp\n";
    }

    private static final String DNS_RULE = " dns(\"d\"):\n  lookup(\"a.com\")\n  protect()\n enddns\n";

    @Test
    void readsOneRuleOfEachFamilyWithTheValuesOfTheText() throws Exception {
        File file = new File(getClass().getResource("/renlera/all-families.armr").toURI());
        Collection<ArmrApp> apps = new ArmrSourceArmrAppReader(Arrays.<ArmrSource>asList(new FileArmrSource(file))).readApps();
        ArmrApp app = apps.iterator().next();
        assertEquals("All families", app.getAppName().toString());
        assertEquals("2", app.getAppVersion().toString());
        assertEquals("2.8", app.getRequiredVersion().asConstant().toString());
        List<ArmrRule> rules = app.getRules();
        assertEquals(11, rules.size());

        ArmrSql sql = (ArmrSql) rules.get(0);
        assertEquals("mysql", sql.getVendor().getName().toString());
        assertEquals("[ansi-quotes]", sql.getVendor().getOptions().toString());
        assertEquals("[http, database]", sql.getDataInputs().toString());
        assertSame(ArmrBoolean.TRUE, sql.getSqlInjectionType().onSuccessfulAttempt());
        assertSame(ArmrBoolean.FALSE, sql.getSqlInjectionType().onFailedAttempt());
        assertSame(ArmrBoolean.TRUE, sql.getSqlInjectionType().shouldPermitQueryProvided());
        assertEquals(ArmrActionType.PROTECT, sql.getAction().getActionType());
        assertEquals("sql blocked", sql.getAction().getLogMessage().toString());
        assertEquals("High", sql.getAction().getSeverity().toString());
        assertEquals("full", sql.getAction().getStacktrace().toString());
        ArmrNamedValue cwe = (ArmrNamedValue) sql.getMetadata().getObjectIterator().next();
        assertEquals("cwe: 89", cwe.toString());
        assertSame(ArmrBoolean.TRUE, sql.getMetadata().isLoggable(cwe.getName()));
        assertSame(ArmrBoolean.FALSE, sql.getMetadata().isLoggable(ArmrPrimitives.newArmrConstant("owner")));
        assertEquals("[any]", sql.getTargetOSList().toString());

        ArmrFileSystem fs = (ArmrFileSystem) rules.get(1);
        assertEquals(ArmrFileSystemOperation.TRAVERSAL, fs.getOperation());
        assertEquals("[relative]", fs.getPaths().toString());
        assertEquals(ArmrActionType.DETECT, fs.getAction().getActionType());

        ArmrHttp http = (ArmrHttp) rules.get(2);
        assertEquals(ArmrHttpFeaturePattern.CSRF, http.getSecurityFeature());
        assertEquals("same-origin", http.getCsrfConfiguration().getMethod().toString());
        assertEquals("[example.com:8080]", http.getCsrfConfiguration().getConfigMap().get("hosts").toString());
        assertEquals("[/public/*]", http.getCsrfConfiguration().getConfigMap().get("exclude").toString());
        assertEquals("[/app/*, /login]", http.getPaths().toString());
        assertEquals("[linux, windows]", http.getTargetOSList().toString());
        assertSame(ArmrBoolean.TRUE, http.getAction().getLogMessage().isEmpty());

        assertEquals("[*.evil.com]", ((ArmrDns) rules.get(3)).getHostNames().toString());
        assertEquals("[libevil.so]", ((ArmrLibrary) rules.get(4)).getLibraries().toString());
        ArmrMarshal marshal = (ArmrMarshal) rules.get(5);
        assertEquals("xml", marshal.getFormat().toString());
        assertEquals("10", marshal.getReferenceLimit().toString());
        assertEquals("1000", marshal.getReferenceExpansionLimit().toString());
        ArmrPatch patch = (ArmrPatch) rules.get(6);
        assertEquals("com.acme.Foo.bar(Ljava/lang/String;)V", patch.getFunction().toString());
        assertEquals("line", patch.getLocation().toString());
        assertEquals("42", patch.getLine().toString());
        assertEquals("if (x == null) { return; }", patch.getCode().toString());
        assertEquals("[/bin/sh*]", ((ArmrProcess) rules.get(7)).getCommands().toString());
        assertEquals("com.acme.Foo", ((RapidPatch) rules.get(8)).getClassName().toString());
        ArmrSanitization sanitization = (ArmrSanitization) rules.get(9);
        assertEquals("[/form]", sanitization.getPaths().toString());
        assertEquals("[string, json]", sanitization.getPayloads().toString());
        assertEquals("unsafe", sanitization.getUndetermined().toString());
        ArmrSocket socket = (ArmrSocket) rules.get(10);
        assertEquals("connect", socket.getOperation().toString());
        assertEquals("[10.0.0.1:443]", socket.getAddresses().toString());
        assertEquals(ArmrActionAttribute.UPGRADE_TLS, ((ArmrActionWithAttribute) socket.getAction()).getAttribute());
    }

    @Test
    void syntaxErrorsNameTheSourceAndLine() {
        String[][] cases = {
                {"app(\"m\"):\n version(1)\n", "2", "expected requires"},
                {mod("m", null, " sql(\"s\"):\n  injection(successful-attempt)\n  protect()\n  vendor(foo)\n endsql\n"), "6", "invalid value 'foo'"},
                {mod("m", null, " sql(\"s\"):\n  protect()\n endsql\n"), "3", "needs injection"},
                {mod("m", null, " dns(\"d\"):\n  lookup(\"a\")\n  protect()\n  detect()\n enddns\n"), "6", "exclude each other"},
                {mod("m", null, " dns(\"d\"):\n  lookup(\"a\")\n  protect()\n  colour(red)\n enddns\n"), "6", "unknown declaration colour"},
                {mod("m", null, " dns(\"d\"):\n  lookup(\"a\")\n  protect(upgrade-tls)\n enddns\n"), "5", "invalid action attribute"},
                {mod("m", null, " dns(\"d\"):\n  lookup(\"a)\n enddns\n"), "4", "unterminated string"},
                {mod("m", null, " dns(\"d\"):\n  lookup(\"a\")\n  protect()\n"), "6", "expected a declaration or enddns"},
                {mod("m", null, ""), "3", "has no rules"},
                {mod("m", null, " http(\"h\"):\n  request(paths: [\"x\"])\n  xss(html)\n  protect()\n endhttp\n"), "4", "absolute paths"},
                {mod("m", null, " http(\"h\"):\n  request()\n  csrf(same-orign)\n  protect()\n endhttp\n"), "5", "invalid value 'same-orign'"},
                {mod("m", null, " marshal(\"m\"):\n  deserialize(xml)\n  rce()\n  protect()\n endmarshal\n"), "5", "deserialize(java) only"},
        };
        for (String[] c : cases) {
            InvalidArmrSyntaxError error = assertThrows(InvalidArmrSyntaxError.class,
                    () -> new ArmrSourceArmrAppReader(Arrays.asList(text("/r/bad.armr", c[0]))).readApps(), c[2]);
            assertEquals("/r/bad.armr", error.getFilePath());
            assertTrue(error.getMessage().startsWith("line " + c[1] + ": ") && error.getMessage().contains(c[2]), error.getMessage());
        }
    }

    @Test
    void failingSourcesAreSkippedAndTheHighestModVersionWins() throws InvalidArmrAppException {
        MultiArmrAppReader<BufferedReader> reader = new ArmrSourceArmrAppReader(Arrays.asList(
                text("/r/a.armr", mod("m", "1", DNS_RULE) + mod("other", null, DNS_RULE)),
                text("/r/broken.armr", mod("x", null, " dns(\"d\"):\n")),
                text("/r/b.armr", mod("m", "1.10", DNS_RULE)),
                text("/r/dup.armr", mod("m", "1.10", DNS_RULE)),
                text("/r/old.armr", mod("m", "1.9", DNS_RULE))));
        List<String> failed = new ArrayList<>();
        Collection<ArmrApp> apps = null;
        while (apps == null) {
            try {
                apps = reader.readApps();
            } catch (InvalidArmrSyntaxError e) {
                failed.add(e.getFilePath());
            } catch (InvalidArmrAppException e) {
                failed.add(e.getFilePath().getPath());
            }
        }
        assertEquals(Arrays.asList("/r/broken.armr", new File("/r/dup.armr").getPath()), failed);
        List<String> loaded = new ArrayList<>();
        for (ArmrApp app : apps) {
            loaded.add(app.getAppName() + "@" + app.getAppVersion());
        }
        assertEquals(Arrays.asList("m@1.10", "other@1"), loaded);
    }
}
