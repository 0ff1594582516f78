package valvirel.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Which tainted parameters change a query's tokens, as each vendor reads quotes and comments. */
class SqlSyntaxTest {

    // before + parameter + after, the parameter tainted
    static boolean injects(String vendor, String before, String parameter, String after) {
        String sql = before + parameter + after;
        boolean[] tainted = new boolean[sql.length()];
        java.util.Arrays.fill(tainted, before.length(), before.length() + parameter.length(), true);
        String[] name = vendor.split(":");
        return SqlSyntax.forVendor(name[0], name.length > 1 ? new String[] {name[1]} : new String[0])
                .changesStructure(sql, tainted);
    }

    @Test
    void valuesThatStayOneLiteralOrNumberPass() {
        assertEquals(false, injects("any", "SELECT * FROM t WHERE name='", "O''Brien %", "'"));
        assertEquals(false, injects("any", "SELECT * FROM t WHERE id=", " -5 ", " AND x=1"));
        assertEquals(false, injects("any", "SELECT * FROM t ORDER BY ", "name", " DESC"));
        assertEquals(true, injects("any", "SELECT * FROM t WHERE name='", "O'Brien", "'"));
        assertEquals(true, injects("any", "SELECT * FROM t WHERE id=", "1 OR 2", ""));
        assertEquals(true, injects("any", "SELECT * FROM t WHERE id=", "1;DROP TABLE t", ""));
    }

    @Test
    void quotesAndEscapesPerVendor() {
        String escaped = "x\\' OR 1=1 -- ";
        assertEquals(true, injects("any", "SELECT * FROM t WHERE a='", escaped, "'"));
        assertEquals(false, injects("mysql", "SELECT * FROM t WHERE a='", escaped, "'"));
        assertEquals(true, injects("mysql:no-backslash-escapes", "SELECT * FROM t WHERE a='", escaped, "'"));
        // a trailing backslash swallows the closing quote
        assertEquals(true, injects("mariadb", "SELECT * FROM t WHERE a='", "\\", "' AND b='x'"));
        assertEquals(false, injects("mysql", "SELECT * FROM t WHERE a=\"", "it's", "\""));
        assertEquals(true, injects("mysql:ansi-quotes", "SELECT * FROM t WHERE a=\"", "x\\\" OR 1=1 -- ", "\""));
        assertEquals(false, injects("postgres", "SELECT * FROM t WHERE a=E'", escaped, "'"));
        assertEquals(false, injects("postgres", "SELECT * FROM t WHERE a=$$", "x' OR '1'='1", "$$"));
        assertEquals(true, injects("postgres", "SELECT * FROM t WHERE a=$q$", "$q$ OR 1=1 --", "$q$"));
        assertEquals(false, injects("oracle", "SELECT * FROM t WHERE a=q'[", "x' OR '1'='1", "]'"));
        assertEquals(false, injects("mssql", "SELECT [", "my col", "] FROM t"));
        assertEquals(true, injects("sybase", "SELECT [", "a] FROM t; --", "] FROM t"));
        assertEquals(true, injects("oracle", "SELECT [", "my col", "] FROM t"));
    }

    @Test
    void commentsPerVendor() {
        assertEquals(true, injects("any", "SELECT * FROM t WHERE id=", "1 --", ""));
        assertEquals(true, injects("any", "SELECT * FROM t WHERE id=", "1/**/", ""));
        assertEquals(false, injects("mysql", "SELECT * FROM t # by ", "1 OR 1=1", ""));
        assertEquals(true, injects("db2", "SELECT * FROM t # by ", "1 OR 1=1", ""));
        // "--" starts a MySQL comment only before whitespace: a--1 is arithmetic
        assertEquals(true, injects("mysql", "SELECT a--", "1 OR 1=1", ""));
        assertEquals(false, injects("any", "SELECT a--", "1 OR 1=1", ""));
        // nested comments: the tainted text stays inside the outer comment
        assertEquals(false, injects("postgres", "SELECT 1 /* a /* b */ ", "x' OR 1=1", " */"));
        assertEquals(true, injects("oracle", "SELECT 1 /* a /* b */ ", "x' OR 1=1", " */"));
        assertEquals(true, injects("mssql", "SELECT 1 /* note: ", "*/ OR 1=1 /*", " */"));
    }
}
