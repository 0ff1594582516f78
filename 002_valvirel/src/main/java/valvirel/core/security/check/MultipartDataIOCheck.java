/*
 * Scans multipart form data one line at a time as a servlet request body is read, and throws an
 * IOException that fails the read when the sanitization backend reports an attack. Each byte line
 * passed to checkLine is copied out of the caller's buffer and parsed together with the running
 * MultiPartData state. The updated state is then checked: parameter values, and the file name for
 * file parts, are logged and sanitized against the current request URI. All other check overloads
 * do nothing. Checking stops early when sanitization is off or no request event is bound to the
 * thread.
 */
package valvirel.core.security.check;

import java.io.IOException;
import java.nio.CharBuffer;

import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.security.multipart.MultiPartData;
import valvirel.core.security.multipart.MultiPartDataParser;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

public class MultipartDataIOCheck extends IOCheck {

    /**
     * Parser state kept across calls on this instance; each parsed line replaces it with whatever
     * parse returns, so each line builds on the lines read before it.
     */
    private MultiPartData mpd = new MultiPartData();

    @Override
    public void performSecurityCheck() throws IOException {
        if (!SanitizationBackend.isSanitizationEnabled()) {
            return;
        }

        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (event == null) {
            // no servlet request is being served on this thread
            return;
        }
        // Only when both guards pass is the URI looked up and the parsed part inspected.
        performSecurityCheckSlow(event);
    }

    private void performSecurityCheckSlow(ThreadEvent event) throws IOException {
        String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
        // Without a request URI, nothing is logged or sanitized for this line.
        if (StringUtils.isBlank(uri)) {
            return;
        }

        if (mpd.isParamOrFileType()) { // do we have a param
            String paramName = mpd.getName();
            LoggingDetails loggingDetails = LoggingDetails.multipartFormDataParameter(paramName); // create the logging details for parameter
            // Values are sanitized in order; the first one reported as ATTACK throws, so later
            // values of that part are not checked.
            for (String paramValue : mpd.getParamValues()) { // iterate over all values
                SanitizerResult result = SanitizationBackend.logAndSanitize(paramValue, loggingDetails, uri); // use the backend to perform the logging
                if (SanitizerResult.ATTACK.equals(result)) { // if an attack is detected, block this request
                    // The message carries only the formatted attribute name, never the offending
                    // value.
                    throw new IOException("A potentially malicious payload was detected related to '" + loggingDetails.getFormattedAttributeName() + "'");
                }
            }
        }
        if (mpd.isFileType()) { // do we have a file name
            String fileName = mpd.getFilename();
            // Every file part is logged under the fixed label "filename" rather than under its
            // part name.
            LoggingDetails loggingDetails = LoggingDetails.multipartFormDataFile("filename"); // create logging details for file name
            SanitizerResult result = SanitizationBackend.logAndSanitize(fileName, loggingDetails, uri); // use the backend to perform the logging
            if (SanitizerResult.ATTACK.equals(result)) { // if an attack is detected, block this request
                throw new IOException("A potentially malicious payload was detected related to '" + loggingDetails.getFormattedAttributeName() + "'");
            }
        }
    }

    /**
     * Single-char, char-array, CharBuffer, String-line and plain byte-array reads are not
     * inspected by this check.
     */
    @Override
    public void check(int byteRead) throws IOException {
        // noop
    }

    @Override
    public void check(int numBytesRead, char[] cbuf) throws IOException {
        // noop
    }

    @Override
    public void check(int numBytesRead, CharBuffer target) throws IOException {
        // noop
    }

    @Override
    public void check(int numBytesRead, char[] cbuf, int off, int len) throws IOException {
        // noop
    }

    @Override
    public void checkLine(String line) throws IOException {
        // noop
    }

    @Override
    public void checkLines(Object lines) throws IOException {
        // noop
    }

    @Override
    public void check(int numBytesRead, byte[] b) throws IOException {
        // noop
    }

    @Override
    public void check(int numBytesRead, byte[] b, int off, int len) throws IOException {
        // noop
    }

    @Override
    public void checkLine(int numBytesRead, byte[] b, int off, int len) throws IOException {
        if (!SanitizationBackend.isSanitizationEnabled()) {
            return;
        }

        // At END_OF_STREAM this is null, and the null is passed to the parser as is.
        byte[] lineBytes = readLineData(numBytesRead, b, off);
        this.mpd = MultiPartDataParser.parse(mpd, lineBytes);
        // Runs against the state just parsed, so each line is judged with everything seen before
        // it.
        this.performSecurityCheck();
    }

    /**
     * Copies exactly numBytesRead bytes starting at off, e.g. numBytesRead 5 and off 3 give a new
     * 5-byte array holding b[3] to b[7]; END_OF_STREAM returns null.
     */
    static byte[] readLineData(int numBytesRead, byte[] b, int off) {
        byte[] line = null;
        if (numBytesRead != END_OF_STREAM) {
            line = new byte[numBytesRead];
            System.arraycopy(b, off, line, 0, numBytesRead);
        }
        return line;
    }
}
