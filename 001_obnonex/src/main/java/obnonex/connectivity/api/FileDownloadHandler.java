/*
 * Saves the body of a 200 response to a file fixed at construction, through
 * FileOperations.transferContent with a size cap, and logs the byte count. A non-200 status raises
 * the status IOException before the body stream is opened, so nothing is written in that case.
 */
package obnonex.connectivity.api;

import static java.net.HttpURLConnection.HTTP_OK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.localfs.FileOperations;
import obnonex.safezone.Logger;

public final class FileDownloadHandler implements HttpResponseHandler<Void> {

    /**
     * The cap is 64 * 1024 * 1024 = 67,108,864 bytes, passed as the limit to transferContent.
     */
    private static final int MAX_DOWNLOAD_SIZE = 64 * 1024 * 1024;

    private final File destination;

    public FileDownloadHandler(final File destination) {
        this.destination = destination;
    }

    @Override
    public Void parseResponse(final Logger logger, final HttpResponse response) throws IOException {
        if (response.getResponseCode() != HTTP_OK) {
            throw ApiExceptions.badStatusCode(response);
        }
        final InputStream inputStream = response.getInputStream();
        try {
            final int transferedBytes = FileOperations.transferContent(inputStream, destination, MAX_DOWNLOAD_SIZE);

            logger.debug("Downloaded [" + transferedBytes + "] bytes to [" + destination.getAbsolutePath() + "]");
        } finally {
            inputStream.close();
        }

        return null;
    }

}
