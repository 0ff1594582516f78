package valvirel.core.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvirel.core.access.agent.SQLExceptionAccessImpl;
import valvirel.core.access.agent.SqlClobAccessImpl;
import valvirel.core.access.agent.SqlConnectionAccessImpl;
import valvirel.core.access.agent.SqlDatabaseMetaDataAccessImpl;
import valvirel.core.access.agent.SqlPreparedStatementAccessImpl;
import valvirel.core.access.agent.SqlResultSetAccessImpl;
import valvirel.core.access.agent.SqlStatementAccessImpl;

// the singletons as AgentInitializationSteps.installAccessImpls installs them, on H2 and the JDK's StAX factory
class AccessTest {

    @BeforeAll
    static void install() {
        SQLExceptionAccess.install(new SQLExceptionAccessImpl());
        SqlClobAccess.install(new SqlClobAccessImpl());
        SqlConnectionAccess.install(new SqlConnectionAccessImpl());
        SqlDatabaseMetaDataAccess.install(new SqlDatabaseMetaDataAccessImpl());
        SqlPreparedStatementAccess.install(new SqlPreparedStatementAccessImpl());
        SqlResultSetAccess.install(new SqlResultSetAccessImpl());
        SqlStatementAccess.install(new SqlStatementAccessImpl());
        SqlDataSourceAccess.install(new SqlDataSourceAccess());
        XMLParserAccess.install(new XMLParserAccess());
    }

    @Test
    void jdbcThroughTheAccessSingletons() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:access;DB_CLOSE_DELAY=-1");
        Object connection = SqlDataSourceAccess.get().getConnection(dataSource, "sa", "");
        Object statement = SqlConnectionAccess.get().prepareStatement(connection, "create table t(id int primary key, c clob)");
        assertEquals(0, SqlPreparedStatementAccess.get().executeUpdate(statement));

        Object plain = ((java.sql.Connection) connection).createStatement();
        assertSame(connection, SqlStatementAccess.get().getConnection(plain));
        assertEquals(1L, SqlStatementAccess.get().executeLargeUpdate(plain, "insert into t values(1, 'tainted text')"));
        Object resultSet = SqlStatementAccess.get().executeQuery(plain, "select id, c from t");
        assertTrue(((java.sql.ResultSet) resultSet).next());
        assertEquals("1", SqlResultSetAccess.get().getString(resultSet, "ID"));
        assertEquals("text", SqlClobAccess.get().getSubString(((java.sql.ResultSet) resultSet).getClob(2), 9, 4));

        Object metaData = SqlConnectionAccess.get().getMetaData(connection);
        assertEquals("H2", SqlDatabaseMetaDataAccess.get().getDatabaseProductName(metaData));
        assertFalse(SqlConnectionAccess.get().isClosed(connection));

        // the driver's SQLException reaches SQLTraps unchanged, with its vendor error code
        Exception failed = assertThrows(SQLException.class,
                () -> SqlStatementAccess.get().execute(plain, "insert into t values(1, 'duplicate')"));
        assertTrue(SQLExceptionAccess.get().isInstanceOf(failed));
        assertEquals(23505, SQLExceptionAccess.get().getErrorCode(failed));
        assertFalse(SQLExceptionAccess.get().isInstanceOf(new IllegalStateException()));
    }

    @Test
    void xmlStreamReaders() throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        XMLStreamReader reader = (XMLStreamReader) XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(
                factory, new ByteArrayInputStream("<a>x</a>".getBytes(StandardCharsets.UTF_8)), "UTF-8");
        reader.nextTag();
        assertEquals("a", reader.getLocalName());
        reader = (XMLStreamReader) XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(factory, "sys", new StringReader("<b/>"));
        reader.nextTag();
        assertEquals("b", reader.getLocalName());
        assertThrows(XMLStreamException.class, () -> XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(
                factory, new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8)), "no-such-encoding"));
    }

    @Test
    void secondInstallIsRefused() {
        assertThrows(UnsupportedOperationException.class, () -> XMLParserAccess.install(new XMLParserAccess()));
    }
}
