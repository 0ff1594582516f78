package obnonex.connectivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public abstract class ContentEncoder {

  public static final ContentEncoder NO_ENCODING = new ContentEncoder() {
    @Override
    public void writeTo(final byte[] content, final OutputStream stream) throws IOException {
      stream.write(content);
    }

    @Override
    public String getContentEncoding() {
      // Null rather than an empty string means no Content-Encoding header applies.
      return null;
    }
  };

  public static final ContentEncoder GZIP = new ContentEncoder() {
    @Override
    public void writeTo(final byte[] content, final OutputStream stream) throws IOException {
      // Closing the gzip stream writes its trailer and also closes the wrapped stream. The finally
      // block makes this happen even when writing fails.
      final GZIPOutputStream zipStream = new GZIPOutputStream(stream);
      try {
        zipStream.write(content);
      } finally {
        zipStream.close();
      }
    }

    @Override
    public String getContentEncoding() {
      return "gzip";
    }
  };

  /**
   * Compresses (or not) given {@code content} and writes it to {@code stream}.
   *
   * @param content data to write
   * @param stream destination
   * @throws IOException if writing fails
   */
  public abstract void writeTo(byte[] content, OutputStream stream) throws IOException;

  /**
   * Determines the 'Content-Encoding' HTTP header which may relate to encoding being used by this
   * instance.
   *
   * @return string describing encoding format or {@code null} if no encoding is used.
   */
  public abstract String getContentEncoding();

}
