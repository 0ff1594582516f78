package renlera.java.parser;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrMap;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.java.InvalidArmrSyntaxError;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Reads the mods of one ARMR source:
 *   app("name"): requires(version: ARMR/x.y) [version(n)] rule... endapp
 *   rule = type("name"): declaration... endtype      declaration = word([value | key: value], ...)
 *   value = "string" | word | [value, ...]           '#' starts a comment; code(...): raw text up to endcode
 */
final class ArmrParser {
    private static final char WORD = 'w';
    private static final char STRING = 's';
    private static final char EOF = 'e';
    private static final String PUNCTUATION = "():,[]";
    private static final Pattern VERSION = Pattern.compile("ARMR/([0-9]+)\\.([0-9]+)");

    private final String filePath;
    private final String text;
    private int pos;
    private int line = 1;
    private char kind;
    private String token;
    private int tokenLine;

    ArmrParser(String filePath, BufferedReader reader) throws IOException {
        this.filePath = filePath;
        StringBuilder content = new StringBuilder();
        char[] buffer = new char[8192];
        for (int read; (read = reader.read(buffer)) != -1; ) {
            content.append(buffer, 0, read);
        }
        this.text = content.length() > 0 && content.charAt(0) == '\uFEFF' ? content.substring(1) : content.toString();
    }

    List<ArmrApp> parseApps() {
        List<ArmrApp> apps = new ArrayList<>();
        next();
        while (kind != EOF) {
            apps.add(parseApp());
        }
        return apps;
    }

    private ArmrApp parseApp() {
        expectWord("app");
        ArmrString name = parseName();
        expectWord("requires");
        expect('(');
        expectWord("version");
        expect(':');
        Matcher version = VERSION.matcher(kind == WORD ? token : "");
        if (!version.matches()) {
            throw error("expected an ARMR version such as ARMR/2.8 but found " + describe());
        }
        ArmrVersion requiredVersion = new ArmrVersion(Integer.parseInt(version.group(1)), Integer.parseInt(version.group(2)));
        next();
        expect(')');
        ArmrConstant appVersion = new ArmrConstant("1");
        if (isWord("version")) {
            next();
            expect('(');
            if (kind != WORD || !token.matches("[0-9]+(\\.[0-9]+)*")) {
                throw error("expected a mod version number but found " + describe());
            }
            appVersion = new ArmrConstant(token);
            next();
            expect(')');
        }
        List<ArmrRule> rules = new ArrayList<>();
        ArmrApp app = new ArmrApp(name, appVersion, requiredVersion, rules);
        while (!isWord("endapp")) {
            rules.add(parseRule(app));
        }
        if (rules.isEmpty()) {
            throw error("mod \"" + name + "\" has no rules");
        }
        next();
        return app;
    }

    private ArmrRule parseRule(ArmrApp app) {
        int ruleLine = tokenLine;
        ArmrRuleType type = kind == WORD ? ruleType(token) : null;
        if (type == null) {
            throw error("expected a rule or endapp but found " + describe());
        }
        next();
        ArmrString name = parseName();
        String end = "end" + type.getKeyword();
        List<ArmrDeclaration> declarations = new ArrayList<>();
        while (!isWord(end)) {
            if (kind == EOF || isWord("endapp") || (kind == WORD && ruleType(token) != null)) {
                throw error("expected a declaration or " + end + " but found " + describe());
            }
            declarations.add(parseDeclaration());
        }
        next();
        ArmrRuleBody body = new ArmrRuleBody(filePath, ruleLine, type.getKeyword(), declarations);
        ArmrRule rule = newRule(type, app, name, body);
        body.checkAllUsed();
        return rule;
    }

    private static ArmrRuleType ruleType(String keyword) {
        for (ArmrRuleType type : ArmrRuleType.values()) {
            if (type.getKeyword().equals(keyword)) {
                return type;
            }
        }
        return null;
    }

    private static ArmrRule newRule(ArmrRuleType type, ArmrApp app, ArmrString name, ArmrRuleBody body) {
        switch (type) {
            case DNS: return new ArmrDns(app, name, body);
            case FILESYSTEM: return new ArmrFileSystem(app, name, body);
            case HTTP: return new ArmrHttp(app, name, body);
            case LIBRARY: return new ArmrLibrary(app, name, body);
            case MARSHAL: return new ArmrMarshal(app, name, body);
            case PATCH: return new ArmrPatch(app, name, body);
            case PROCESS: return new ArmrProcess(app, name, body);
            case SANITIZATION: return new ArmrSanitization(app, name, body);
            case SOCKET: return new ArmrSocket(app, name, body);
            case SQL: return new ArmrSql(app, name, body);
            default: return new RapidPatch(app, name, body);
        }
    }

    // ("name"):
    private ArmrString parseName() {
        expect('(');
        if (kind != STRING || token.trim().isEmpty()) {
            throw error("expected a quoted name but found " + describe());
        }
        ArmrString name = new ArmrString(token);
        next();
        expect(')');
        expect(':');
        return name;
    }

    private ArmrDeclaration parseDeclaration() {
        int declarationLine = tokenLine;
        if (kind != WORD) {
            throw error("expected a declaration but found " + describe());
        }
        String name = token;
        next();
        expect('(');
        List<ArmrObject> values = new ArrayList<>();
        List<ArmrNamedValue> namedValues = new ArrayList<>();
        while (kind != ')') {
            ArmrObject value = parseValue();
            if (kind == ':' && value instanceof ArmrConstant) {
                next();
                namedValues.add(new ArmrNamedValue((ArmrConstant) value, parseValue()));
            } else if (!namedValues.isEmpty()) {
                throw error("positional value " + value + " after key: value pairs");
            } else {
                values.add(value);
            }
            if (kind != ')') {
                expect(',');
            }
        }
        ArmrString block = null;
        if ("code".equals(name) && kind == ')') {
            next();
            if (kind != ':') {
                throw error("expected ':' and a code block after code(...)");
            }
            block = readCodeBlock();
        } else {
            expect(')');
        }
        return new ArmrDeclaration(name, declarationLine, values, new ArmrMap(namedValues), block, filePath);
    }

    private ArmrObject parseValue() {
        if (kind == STRING || kind == WORD) {
            ArmrObject value = kind == STRING ? new ArmrString(token) : new ArmrConstant(token);
            next();
            return value;
        }
        expect('[');
        List<ArmrObject> elements = new ArrayList<>();
        while (kind != ']') {
            if (kind != STRING && kind != WORD) {
                throw error("expected a list element but found " + describe());
            }
            elements.add(parseValue());
            if (kind != ']') {
                expect(',');
            }
        }
        next();
        return new ArmrList(elements);
    }

    // the raw lines after "code(...):" up to the line holding endcode
    private ArmrString readCodeBlock() {
        StringBuilder code = new StringBuilder();
        int start = pos;
        while (true) {
            int end = text.indexOf('\n', pos);
            String current = text.substring(pos, end < 0 ? text.length() : end);
            if (current.trim().equals("endcode")) {
                code.append(text, start, pos);
                pos = end < 0 ? text.length() : end;
                next();
                return new ArmrString(code.toString().trim());
            }
            if (end < 0) {
                throw error("missing endcode");
            }
            pos = end + 1;
            line++;
        }
    }

    private boolean isWord(String word) {
        return kind == WORD && token.equals(word);
    }

    private void expectWord(String word) {
        if (!isWord(word)) {
            throw error("expected " + word + " but found " + describe());
        }
        next();
    }

    private void expect(char punctuation) {
        if (kind != punctuation) {
            throw error("expected '" + punctuation + "' but found " + describe());
        }
        next();
    }

    private String describe() {
        return kind == EOF ? "end of file" : kind == STRING ? "\"" + token + "\"" : "'" + token + "'";
    }

    private InvalidArmrSyntaxError error(String message) {
        return new InvalidArmrSyntaxError(filePath, tokenLine, message);
    }

    private void next() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '#') {
                while (pos < text.length() && text.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (Character.isWhitespace(c)) {
                line += c == '\n' ? 1 : 0;
                pos++;
            } else {
                break;
            }
        }
        tokenLine = line;
        if (pos >= text.length()) {
            kind = EOF;
            token = "";
            return;
        }
        char c = text.charAt(pos);
        if (PUNCTUATION.indexOf(c) >= 0) {
            kind = c;
            token = String.valueOf(c);
            pos++;
        } else if (c == '"') {
            kind = STRING;
            token = readString();
        } else {
            int start = pos;
            while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
                    && PUNCTUATION.indexOf(text.charAt(pos)) < 0 && "\"#".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            kind = WORD;
            token = text.substring(start, pos);
        }
    }

    private String readString() {
        StringBuilder value = new StringBuilder();
        for (pos++; pos < text.length() && text.charAt(pos) != '"'; pos++) {
            char c = text.charAt(pos);
            if (c == '\n') {
                break;
            }
            if (c == '\\' && pos + 1 < text.length()) {
                c = text.charAt(++pos);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
            }
            value.append(c);
        }
        if (pos >= text.length() || text.charAt(pos) != '"') {
            throw new InvalidArmrSyntaxError(filePath, line, "unterminated string");
        }
        pos++;
        return value.toString();
    }
}
