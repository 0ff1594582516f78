package valvirel.core.sql;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tokens of SQL text as one database reads them (quotes, escapes, comments). Tainted characters inject when the
 * query has other tokens than it has with plain letters in their place: they closed a literal or a comment, or made
 * keywords, operators or comments of their own.
 */
public final class SqlSyntax {
    private static final int OPERAND = 0, COMMENT = 1, SYMBOL = 2; // words, numbers and quoted texts are operands

    private enum Dialect { ANSI, MYSQL, POSTGRES, MSSQL, ORACLE }

    private final Dialect dialect;
    private final boolean doubleQuotedStrings;
    private final boolean backslashEscapes;

    private SqlSyntax(Dialect dialect, boolean ansiQuotes, boolean noBackslashEscapes) {
        this.dialect = dialect;
        this.doubleQuotedStrings = dialect == Dialect.MYSQL && !ansiQuotes;
        this.backslashEscapes = dialect == Dialect.MYSQL && !noBackslashEscapes;
    }

    // vendor as sql rules name it (db2 and any read standard SQL); MySQL options as its sql_mode names them
    public static SqlSyntax forVendor(String vendor, String[] options) {
        List<String> modes = Arrays.asList(options);
        Dialect dialect = "mysql".equals(vendor) || "mariadb".equals(vendor) ? Dialect.MYSQL
                : "postgres".equals(vendor) ? Dialect.POSTGRES
                : "mssql".equals(vendor) || "sybase".equals(vendor) ? Dialect.MSSQL
                : "oracle".equals(vendor) ? Dialect.ORACLE : Dialect.ANSI;
        return new SqlSyntax(dialect, modes.contains("ansi-quotes"), modes.contains("no-backslash-escapes"));
    }

    // the database a connection reported; null (unknown) and the other vendors read standard SQL
    public static SqlSyntax forVendor(DatabaseVendor vendor) {
        String name = vendor == DatabaseVendor.MYSQL || vendor == DatabaseVendor.MARIADB ? "mysql"
                : vendor == DatabaseVendor.POSTGRESQL ? "postgres"
                : vendor == DatabaseVendor.SQLSERVER ? "mssql"
                : vendor == DatabaseVendor.ORACLE ? "oracle" : "any";
        return forVendor(name, new String[0]);
    }

    public boolean changesStructure(String sql, boolean[] tainted) {
        char[] neutral = sql.toCharArray();
        for (int start = 0; start < neutral.length; start++) {
            if (!tainted[start]) {
                continue;
            }
            int end = start;
            while (end < neutral.length && tainted[end]) {
                end++;
            }
            // whitespace around a tainted value (" 5") is no token
            int from = start, to = end;
            while (from < to && Character.isWhitespace(neutral[from])) {
                from++;
            }
            while (to > from && Character.isWhitespace(neutral[to - 1])) {
                to--;
            }
            Arrays.fill(neutral, from, to, 'a');
            start = end;
        }
        return !tokens(sql).equals(tokens(CharBuffer.wrap(neutral)));
    }

    // each token as start << 32 | end << 2 | kind; whitespace is no token
    private List<Long> tokens(CharSequence s) {
        List<Long> tokens = new ArrayList<Long>();
        int n = s.length();
        boolean operand = false; // a + or - after an operand is binary, else a sign
        for (int i = 0; i < n; ) {
            char c = s.charAt(i);
            int start = i, kind = OPERAND;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '-' && at(s, i + 1) == '-'
                    && (dialect != Dialect.MYSQL || i + 2 >= n || Character.isWhitespace(s.charAt(i + 2)))
                    || c == '#' && dialect == Dialect.MYSQL) {
                while (i < n && s.charAt(i) != '\n' && s.charAt(i) != '\r') {
                    i++;
                }
                kind = COMMENT;
            } else if (c == '/' && at(s, i + 1) == '*') {
                i = commentEnd(s, i);
                kind = COMMENT;
            } else if (c == '\'') {
                i = quoteEnd(s, i, '\'', backslashEscapes);
            } else if (c == '"') {
                i = quoteEnd(s, i, '"', doubleQuotedStrings && backslashEscapes);
            } else if (c == '`' && dialect == Dialect.MYSQL) {
                i = quoteEnd(s, i, '`', false);
            } else if (c == '[' && dialect == Dialect.MSSQL) {
                i = quoteEnd(s, i, ']', false);
            } else if ((c == 'E' || c == 'e') && at(s, i + 1) == '\'' && dialect == Dialect.POSTGRES) {
                i = quoteEnd(s, i + 1, '\'', true);
            } else if (c == '$' && dialect == Dialect.POSTGRES && dollarTagEnd(s, i) > 0) {
                String tag = s.subSequence(i, dollarTagEnd(s, i)).toString();
                int close = s.toString().indexOf(tag, i + tag.length());
                i = close < 0 ? n : close + tag.length();
            } else if ((c == 'q' || c == 'Q') && at(s, i + 1) == '\'' && i + 2 < n && dialect == Dialect.ORACLE) {
                int close = s.toString().indexOf(closing(s.charAt(i + 2)) + "'", i + 3);
                i = close < 0 ? n : close + 2;
            } else if (isWordChar(c) || (c == '-' || c == '+') && !operand && isWordChar(at(s, i + 1))) {
                for (i++; i < n && isWordChar(s.charAt(i)); i++) {
                }
            } else {
                i++;
                kind = SYMBOL;
            }
            if (kind != COMMENT) {
                operand = kind != SYMBOL || c == ')';
            }
            tokens.add(Long.valueOf((long) start << 32 | (long) i << 2 | kind));
        }
        return tokens;
    }

    private static char at(CharSequence s, int i) {
        return i < s.length() ? s.charAt(i) : 0;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '@';
    }

    // a quote closes at the quote char, doubled quote chars (and backslash escapes) stay inside
    private static int quoteEnd(CharSequence s, int i, char close, boolean backslash) {
        for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (backslash && c == '\\') {
                i++;
            } else if (c == close) {
                if (at(s, i + 1) != close) {
                    return i + 1;
                }
                i++;
            }
        }
        return s.length();
    }

    private int commentEnd(CharSequence s, int i) {
        boolean nested = dialect == Dialect.POSTGRES || dialect == Dialect.MSSQL;
        int depth = 0;
        for (; i + 1 < s.length(); i++) {
            if (s.charAt(i) == '/' && s.charAt(i + 1) == '*' && (depth == 0 || nested)) {
                depth++;
                i++;
            } else if (s.charAt(i) == '*' && s.charAt(i + 1) == '/') {
                i++;
                if (--depth == 0) {
                    return i + 1;
                }
            }
        }
        return s.length();
    }

    // end of a PostgreSQL dollar quote tag ($$ or $tag$), or -1 ($1 is a parameter)
    private static int dollarTagEnd(CharSequence s, int i) {
        int j = i + 1;
        while (j < s.length() && (Character.isLetter(s.charAt(j)) || s.charAt(j) == '_'
                || j > i + 1 && Character.isDigit(s.charAt(j)))) {
            j++;
        }
        return at(s, j) == '$' ? j + 1 : -1;
    }

    // Oracle q'[...]': brackets close with their pair, any other delimiter with itself
    private static char closing(char open) {
        int bracket = "[({<".indexOf(open);
        return bracket < 0 ? open : "])}>".charAt(bracket);
    }
}
