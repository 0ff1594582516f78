package valvirel.core.security.multipart;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a multipart/form-data body one line (as read by ServletInputStream.readLine) at a time.
 */
public final class MultiPartDataParser {
    private static final Pattern DISPOSITION_PARAM = Pattern.compile(";\\s*(name|filename)=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private MultiPartDataParser() {
    }

    // the part the line belongs to: a complete part is followed by a new one; null line = end of stream
    public static MultiPartData parse(MultiPartData current, byte[] line) {
        MultiPartData part = current;
        if (part.complete) {
            part = new MultiPartData();
            part.boundary = current.boundary;
        }
        if (line == null) {
            return part;
        }
        String text = new String(line, StandardCharsets.ISO_8859_1).replaceAll("\r?\n$", "");
        if (part.boundary == null) {
            part.boundary = text.startsWith("--") ? text : null;
        } else if (text.equals(part.boundary) || text.equals(part.boundary + "--")) {
            part.complete = part.inBody;
        } else if (part.inBody) {
            if (part.filename == null) {
                part.value.write(line, 0, line.length);
            }
        } else if (text.isEmpty()) {
            part.inBody = true;
        } else if (text.regionMatches(true, 0, "Content-Disposition:", 0, 20)) {
            Matcher m = DISPOSITION_PARAM.matcher(text);
            while (m.find()) {
                if ("name".equalsIgnoreCase(m.group(1))) {
                    part.name = m.group(2);
                } else {
                    part.filename = m.group(2);
                }
            }
        }
        return part;
    }
}
