package valvirel.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import renlera.api.core.ArmrApp;
import renlera.api.sql.ArmrSql;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.agent.SQLExceptionAccessImpl;
import valvirel.core.access.agent.SqlConnectionAccessImpl;
import valvirel.core.access.agent.SqlDatabaseMetaDataAccessImpl;
import valvirel.core.access.agent.SqlStatementAccessImpl;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.sqli.SqlBackend;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintStore;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;

/** A page's query built from a request parameter, through SQLTraps with a parsed sql rule, on H2. */
class SQLTrapsTest {
    static TaintingService taint;
    static Connection db;

    @TempDir
    Path dir;
    final List<ArmrRuleEvent> events = new ArrayList<ArmrRuleEvent>();
    final ArmrRuleEventService eventService = new ArmrRuleEventService() {
        @Override
        public void processEvent(ArmrRuleEvent event, boolean isHighFrequency) {
            events.add(event);
        }
    };

    @BeforeAll
    static void database() throws Exception {
        VMLog.configureInstance(null, 0, null);
        taint = new TaintBackend(TaintStore.IMPL, null, true, 4096, EnumSet.allOf(TaintSource.class));
        SQLExceptionAccess.install(new SQLExceptionAccessImpl());
        SqlConnectionAccess.install(new SqlConnectionAccessImpl());
        SqlDatabaseMetaDataAccess.install(new SqlDatabaseMetaDataAccessImpl());
        SqlStatementAccess.install(new SqlStatementAccessImpl());
        db = DriverManager.getConnection("jdbc:h2:mem:shop");
        db.createStatement().execute("CREATE TABLE users(name VARCHAR(20), pass VARCHAR(20));"
                + "INSERT INTO users VALUES('alice', 'secret')");
    }

    SQLTraps traps(String rule) throws Exception {
        SqlBackend backend = backend();
        assertTrue(backend.applyRules(Collections.singletonList(rule("any", rule))));
        events.clear();
        return new SQLTraps(backend, new Tainter(taint, TaintSource.DATABASE,
                source -> new TaintData(source, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION)));
    }

    SqlBackend backend() {
        return new SqlBackend(false, new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, eventService), taint, taint,
                TextMatcherBySubstringCaseSensitive.make(new String[0]));
    }

    ArmrSql rule(String vendor, String rule) throws Exception {
        Path file = dir.resolve("sql.armr");
        Files.write(file, ("app(\"Shop\"):\n  requires(version: ARMR/2.8)\n  version(1)\n  sql(\"SQLi\"):\n    vendor("
                + vendor + ")\n" + rule + "\n  endsql\nendapp\n").getBytes());
        ArmrApp app = new ArmrSourceArmrAppReader(Collections.<ArmrSource>singletonList(new FileArmrSource(file.toFile())))
                .readApps().iterator().next();
        return (ArmrSql) app.getRules().get(0);
    }

    // "SELECT ... WHERE name='" + request.getParameter("name") + "'"
    static String query(String parameter) {
        String sql = "SELECT pass FROM users WHERE name='" + parameter + "'";
        TaintData[] data = new TaintData[sql.length()];
        for (int i = sql.indexOf('\''); i < sql.length() - 1; i++) {
            data[i + 1] = new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION);
        }
        return taint.newTaintedString(sql, data);
    }

    static boolean found(Object resultSet) throws SQLException {
        return ((ResultSet) resultSet).next();
    }

    @Test
    void aQueryTheUserProvidedWhollyRunsOnlyWithPermit() throws Exception {
        String provided = taint.newTaintedString("SELECT pass FROM users WHERE 1=1",
                new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION));
        assertThrows(SQLException.class, () -> traps("    injection(successful-attempt)\n    protect(severity: High)")
                .executeQuery(db.createStatement(), provided));
        assertTrue(found(traps("    injection(successful-attempt, permit: query-provided)\n    protect(severity: High)")
                .executeQuery(db.createStatement(), provided)));
    }

    @Test
    void failedAttemptIsLoggedFromTheSqlErrorCode() throws Exception {
        SQLTraps traps = traps("    injection(failed-attempt)\n    detect(severity: High)");
        SQLException failed = assertThrows(SQLException.class, () -> traps.executeQuery(db.createStatement(), query("x'")));
        assertTrue(events.get(0).getSystemExtensions().get("msg").endsWith("error code " + failed.getErrorCode()));
        // a clean query that fails is no attempt
        assertThrows(SQLException.class, () -> traps.executeQuery(db.createStatement(), "SELECT pass FROM users WHERE name='x''"));
        assertEquals(1, events.size());
    }

    @Test
    void failedAttemptsAreReadOnlyFromVendorsWhoseErrorCodesTellSyntaxErrorsApart() throws Exception {
        assertFalse(backend().applyRules(List.of(rule("postgres", "    injection(failed-attempt)\n    detect(severity: High)"))));
        assertEquals("vendor \"postgres\" is not supported for failed-attempt configuration",
                events.get(0).getSystemExtensions().get("reason"));
    }
}
