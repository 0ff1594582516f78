package obnonex.relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import obnonex.Messages;
import obnonex.connectivity.SSLUtils;
import obnonex.connectivity.http.CustomTrustSslSocketFactory;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

/**
 * Hosts one incoming port and a corresponding outgoing connection: outgoing
 * connection is between relay (originator) and destination; incoming port is
 * where the hostname:port input connected to has been changed to
 *
 */
final class RelayChannel implements Runnable {
  private static final boolean DEBUG =
      Boolean.getBoolean("com.obnonex.debug.mc");
  private static final int BUFFER_SIZE = 4096;
  static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1"); // one char per byte: the rest of the first read is kept

  private final String relayToHost;
  private final int relayToPort;
  private final int listenPort;
  private final boolean isSecure;
  private final String trustStore;
  private final String trustStorePassword;
  private final boolean sslCertificateValidation;
  /**
   * Built on the first secure connection, which is normally the testConnectivity call from
   * Relay.main, and then reused for every later destination connection.
   */
  private SocketFactory cachedSSLSocketFactory;

  /**
   * Assigned by createServerSocket; it stays null when binding failed.
   */
  private ServerSocket serverSocket;

  RelayChannel(
      String relayToHost,
      int relayToPort,
      int listenPort,
      boolean isSecure,
      String trustStore,
      String trustStorePassword,
      boolean sslCertificateValidation) {
    this.relayToHost = relayToHost;
    this.relayToPort = relayToPort;
    this.listenPort = listenPort;
    this.isSecure = isSecure;
    this.trustStore = trustStore;
    this.trustStorePassword = trustStorePassword;
    this.sslCertificateValidation = sslCertificateValidation;
  }

  /**
   * The loop never exits, because acceptAgentRequest absorbs every Throwable; each iteration
   * handles exactly one incoming connection.
   */
  public void run() {
    while (true) {
      acceptAgentRequest();
    }
  }

  private Socket connectToDestination() throws Exception {
    if (isSecure) {
      Socket socket = getCachedSSLSocketFactory().createSocket(relayToHost, relayToPort);
      // Without validation no endpoint identification is set, so the peer certificate's host name
      // is not compared with relayToHost.
      if (sslCertificateValidation) {
        // the certificate must name the destination host, as an https connection checks
        SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(parameters);
      }
      return socket;
    } else {
      debug("Connecting to " + relayToHost + ":" + relayToPort +
          " using plain socket.");
      return new Socket(relayToHost, relayToPort);
    }
  }

  private SocketFactory getCachedSSLSocketFactory()
      throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    if (cachedSSLSocketFactory == null) {
      cachedSSLSocketFactory = selectSSLSocketFactory();
    }
    return cachedSSLSocketFactory;
  }

  /**
   * A configured trust store takes priority over the validation flag. Without one, validation
   * picks the JVM default factory. Otherwise a trust-all factory is used. Example: trustStore null
   * and validation false gives the SSLUtils factory.
   */
  private SocketFactory selectSSLSocketFactory()
      throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    if (useObnonexTrustStore()) {
      debug("Connecting to " + relayToHost + ":" + relayToPort +
          " using secure socket with custom trust store.");
      return CustomTrustSslSocketFactory.create(Logger.NOOP, trustStore, trustStorePassword);
    } else if (sslCertificateValidation) {
      debug("Connecting to " + relayToHost + ":" + relayToPort +
          " using secure socket.");
      return SSLSocketFactory.getDefault();
    } else {
      debug("Connecting to " + relayToHost + ":" + relayToPort +
          " using secure socket without certificate validation.");
      // The error is printed and then rethrown, so testConnectivity reports false or
      // acceptAgentRequest closes the agent socket.
      try {
        return SSLUtils.makeTrustAllSSLSocketFactory();
      } catch (KeyManagementException error) {
        System.err.println(Messages.errorPreparingSslSocketFactory(error.getMessage()));
        throw error;
      } catch (NoSuchAlgorithmException error) {
        System.err.println(Messages.errorPreparingSslSocketFactory(error.getMessage()));
        throw error;
      }
    }
  }

  private boolean useObnonexTrustStore() {
    return trustStore != null;
  }

  /**
   * Binding only to the loopback address keeps the port unreachable from other hosts. Any failure,
   * such as the port already being in use, prints a stack trace and returns false.
   */
  boolean createServerSocket() {
    try {
      serverSocket = new ServerSocket(
          listenPort,
          50, // Max elements in accept queue
          InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
    } catch (Throwable failed) {
      failed.printStackTrace(Configuration.getSystemErr());
      return false;
    }
    return true;
  }

  /**
   * Opens one real destination connection, TLS included when secure, and closes it immediately.
   * Any exception yields false.
   */
  boolean testConnectivity() {
    boolean result = false;
    try {
      Socket testSocket = connectToDestination();
      result = testSocket.isConnected();
      testSocket.close();
    } catch (Exception exception) {
      // connectivity is failed
      exception.printStackTrace();
    }
    debug("Connectivity test to " + relayToHost + ":" + relayToPort +
        (result ? " passed." : " failed"));
    return result;
  }

  void acceptAgentRequest() {
    SocketInfo agentSocketInfo = null;
    SocketInfo destinationSocketInfo = null;
    try {
      Socket agentSocket = serverSocket.accept();
      agentSocketInfo = new SocketInfo(agentSocket); // closed below when the destination cannot be reached
      // Called only after the agent has connected, so each accepted client gets its own
      // destination connection.
      Socket destinationSocket = connectToDestination();
      if (DEBUG) {
        debug("Binding to " + relayToHost + ":" + relayToPort +
            " was successful.");
        debug("    agent side connected: " + agentSocket.isConnected());
        debug("    destination side connected: " + destinationSocket.isConnected());
        debug("    connected to port: " + destinationSocket.getPort() +
            " Next, is data transfer.");
      }

      destinationSocketInfo = new SocketInfo(destinationSocket);

      // Only the agent-to-destination direction rewrites the Host header; responses are copied
      // unchanged.
      Thread agentToDestination =
          new Thread(
              new SocketTransferWithHttpHeaderRewrite(
                  agentSocketInfo,
                  destinationSocketInfo,
                  originalHttpHeaderDestinationHost(),
                  updatedHttpHeaderDestinationHost()));
      // Daemon threads do not hold the JVM open; the non-daemon channel thread does.
      agentToDestination.setDaemon(true);
      agentToDestination.start();

      Thread destinationToAgent =
          new Thread(
              new SocketTransfer(destinationSocketInfo, agentSocketInfo));
      destinationToAgent.setDaemon(true);
      destinationToAgent.start();
    } catch (Throwable failed) {
      debug(failed);
      if (agentSocketInfo != null) {
        agentSocketInfo.close();
      }
      if (destinationSocketInfo != null) {
        destinationSocketInfo.close();
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ignore) {
      }
    }
  }

  /**
   * Example: relayToHost "h" and relayToPort 443 give "Host: h:443".
   */
  private String updatedHttpHeaderDestinationHost() {
    return "Host: " + relayToHost + ":" + relayToPort;
  }

  private String originalHttpHeaderDestinationHost() {
    return "Host: localhost:" + listenPort;
  }

  private static void debug(String message) {
    if (DEBUG) {
      Configuration.getSystemOut().println(message);
      Configuration.getSystemOut().flush();
    }
  }

  private static void debug(Throwable error) {
    if (DEBUG) {
      error.printStackTrace(Configuration.getSystemErr());
      Configuration.getSystemErr().flush();
    }
  }


  static private class SocketTransfer implements Runnable {
    /**
     * One counter is shared by all transfers. The synchronized decrement means only the first
     * eight "Socket closed" exceptions print a full stack trace; later ones print a single line.
     */
    private static volatile int onlySeveralTimesPrintSocketException = 8;
    protected final SocketInfo fromSocket;
    protected final SocketInfo toSocket;
    protected final byte[] buffer;

    private static synchronized boolean shouldPrintDebugForSocketException() {
      return onlySeveralTimesPrintSocketException-- > 0;
    }

    protected SocketTransfer(SocketInfo from, SocketInfo to) {
      fromSocket = from;
      toSocket = to;
      buffer = new byte[BUFFER_SIZE];
    }

    public void run() {
      try {
        transfer();
      } catch (SocketException socketException) {
        if (DEBUG) {
          if ("Socket closed".equals(socketException.getMessage())) {
              if (shouldPrintDebugForSocketException()) {
                debug("The below stacktrace is for debug only.");
                socketException.printStackTrace(Configuration.getSystemOut());
              } else
                debug("Socket closed");
          } else {
            debug(socketException);
          }
        }
      } catch (Throwable failed) {
        debug(failed);
      } finally {
        fromSocket.close();
        toSocket.close();
      }
    }

    protected void transfer() throws IOException {
      int len;
      // read returns -1 at end of stream; each chunk is written out in full before the next read.
      while ((len = fromSocket.input.read(buffer)) >= 0) {
        toSocket.output.write(buffer, 0, len);
      }
    }
  }


  /**
   * Will buffer HTTP headers in order to rewrite the "Host:" header.
   */
  static final class SocketTransferWithHttpHeaderRewrite
      extends SocketTransfer {
    /**
     * The blank line that ends an HTTP header block.
     */
    private static final String END_OF_HTTP_HEADERS = "\r\n\r\n";

    private final String headerToBeReplaced;
    private final String updatedHttpHeader;
    /**
     * Becoming null marks the header phase as finished; httpHeaderUpdateCompleted reads this
     * state.
     */
    private StringBuilder httpHeadersBuffer = new StringBuilder();

    SocketTransferWithHttpHeaderRewrite(SocketInfo from,
                                        SocketInfo to,
                                        String headerToReplace,
                                        String replacingHeader) {
      super(from, to);
      headerToBeReplaced = headerToReplace;
      updatedHttpHeader = replacingHeader;
    }

    @Override
    protected void transfer() throws IOException {
      // Bytes read past the end of the headers in the same chunk stay in the buffer and are
      // flushed with them. The ISO-8859-1 round trip reproduces them byte for byte.
      while (!httpHeaderUpdateCompleted()) {
        final int len = fromSocket.input.read(buffer);
        if (len < 0) {
          // input was lacking entire required HTTP headers,
          flushHttpHeaders();
          return;
        }
        attemptHttpHeaderUpdate(buffer, len);
      }
      // From here on it is a plain copy, so only the first header block on a connection is ever
      // rewritten.
      super.transfer();
    }

    private void flushHttpHeaders() throws IOException {
      if (httpHeadersBuffer == null) {
        return; // already done
      }
      toSocket.output.write(httpHeadersBuffer.toString().getBytes(ISO_8859_1));
      httpHeadersBuffer = null;
    }

    boolean httpHeaderUpdateCompleted() {
      return httpHeadersBuffer == null;
    }

    private void appendToHttpHeaderBuffer(byte[] buffer, int len) {
      httpHeadersBuffer.append(new String(buffer, 0, len, ISO_8859_1));
    }

    void attemptHttpHeaderUpdate(byte[] buffer, int len) throws IOException {
      appendToHttpHeaderBuffer(buffer, len);
      final int indexOfEndHttpHeaders =
          httpHeadersBuffer.indexOf(END_OF_HTTP_HEADERS);
      if (indexOfEndHttpHeaders < 0) {
        return; // not enough information to update HTTP headers
      }
      final int index = httpHeadersBuffer.indexOf(headerToBeReplaced);
      // index > 0 skips position 0, where the request line sits. The bound keeps body text after
      // the blank line from being changed. Example: "GET / HTTP/1.1\r\nHost:
      // localhost:8090\r\n\r\n" finds the header at index 16, before the end at 37, and only that
      // first occurrence is replaced.
      if (index > 0 && index < indexOfEndHttpHeaders) {
        // "Host: " header is found --> need update
        httpHeadersBuffer.replace(
            index,
            index + headerToBeReplaced.length(),
            updatedHttpHeader);
      }
      flushHttpHeaders();
    }
  }


  /**
   * Both transfer threads hold the same instance. close is synchronized so their closes do not
   * interleave, and each step swallows its own error so all three closes are still attempted.
   */
  static final class SocketInfo {
    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;

    SocketInfo(Socket s) throws IOException {
      socket = s;
      input = s.getInputStream();
      output = s.getOutputStream();
    }

    synchronized void close() {
      try {
        input.close();
      } catch (Throwable ignore) {
      }
      try {
        output.close();
      } catch (Throwable ignore) {
      }
      try {
        socket.close();
      } catch (Throwable ignore) {
      }
    }
  }
}
