/*
 * Routes each read result from a proxied stream or reader to the XML external entity check, and
 * for line reads also to the multipart data check. The read result is then returned unchanged, so
 * the caller sees what the underlying stream produced unless a check throws IOException. The
 * whole-array, CharBuffer and lines() overloads pass their values straight through with no check.
 */
package valvirel.core.security.handler;

import java.io.IOException;
import java.nio.CharBuffer;

import valvirel.core.deserial.DeserialBackend;
import valvirel.core.security.check.ExternalXmlEntityIOCheck;
import valvirel.core.security.check.MultipartDataIOCheck;

public final class StreamReaderSecurityHandler {

    private final ExternalXmlEntityIOCheck externalXmlEntityIOCheck;

    /**
     * One per handler, so the multipart parse state follows the single stream this handler was
     * built for.
     */
    private final MultipartDataIOCheck multipartDataIOCheck;

    public StreamReaderSecurityHandler(DeserialBackend deserialBackend) {
        externalXmlEntityIOCheck = new ExternalXmlEntityIOCheck(deserialBackend);
        multipartDataIOCheck = new MultipartDataIOCheck();
    }

    /**
     * ref is not used; only the single value read goes to the XML check.
     */
    public int handle(Object ref, int byteRead) throws IOException {
        externalXmlEntityIOCheck.check(byteRead);
        return byteRead;
    }

    @SuppressWarnings("all")
    public int handle(int numBytesRead, char[] cbuf) throws IOException {
        return numBytesRead;
    }

    @SuppressWarnings("all")
    public int handle(int numBytesRead, CharBuffer target) throws IOException {
        return numBytesRead;
    }

    @SuppressWarnings("SameReturnValue")
    public int handle(int numBytesRead, char[] cbuf, int off, int len) throws IOException {
        externalXmlEntityIOCheck.check(numBytesRead, cbuf, off, len);
        return numBytesRead;
    }

    @SuppressWarnings("UnusedReturnValue")
    public String handleLine(String line) throws IOException {
        externalXmlEntityIOCheck.checkLine(line);
        // The String form is a no-op in MultipartDataIOCheck, so only byte line reads feed the
        // multipart parser.
        multipartDataIOCheck.checkLine(line);
        return line;
    }

    @SuppressWarnings("all")
    public Object handleLines(Object lines) throws IOException {
        return lines;
    }

    public int handle(int numBytesRead, byte[] b) throws IOException {
        return numBytesRead;
    }

    public int handle(int numBytesRead, byte[] b, int off, int len) throws IOException {
        externalXmlEntityIOCheck.check(numBytesRead, b, off, len);
        return numBytesRead;
    }

    public int handleLine(int numBytesRead, byte[] b, int off, int len) throws IOException {
        externalXmlEntityIOCheck.checkLine(numBytesRead, b, off, len);
        // The XML check runs first; if it throws, the multipart check never sees the line.
        multipartDataIOCheck.checkLine(numBytesRead, b, off, len);
        return numBytesRead;
    }
}
