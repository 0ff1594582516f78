package valvirel.core.security.multipart;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * One part of a multipart/form-data body, filled line by line by MultiPartDataParser; complete at its closing boundary.
 */
public final class MultiPartData {
    String boundary;
    boolean inBody;
    boolean complete;
    String name;
    String filename;
    final ByteArrayOutputStream value = new ByteArrayOutputStream();

    public boolean isParamOrFileType() {
        return complete && name != null;
    }

    public boolean isFileType() {
        return complete && filename != null;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    // the value of a parameter part (none for a file part); the line break before the boundary is not part of it
    public Iterable<String> getParamValues() {
        if (filename != null) {
            return Collections.emptyList();
        }
        String text = new String(value.toByteArray(), StandardCharsets.UTF_8);
        return Collections.singletonList(text.endsWith("\r\n") ? text.substring(0, text.length() - 2)
                : text.endsWith("\n") ? text.substring(0, text.length() - 1) : text);
    }
}
