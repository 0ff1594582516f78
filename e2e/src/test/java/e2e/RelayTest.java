package e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * J2: java -cp dist/obnonex.jar -Dcom.obnonex.... obnonex.relay.Relay between a local port and a TCP server.
 */
class RelayTest {

    @Test
    void relayForwardsWithHostRewrittenAndExitsWhenParentInputCloses() throws Exception {
        try (ServerSocket controller = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            final CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> serveOneRequest(controller));
            final int relayPort = freePort();
            final Process relay = startRelay(controller.getLocalPort(), relayPort);
            try (Socket agent = connectWithRetry(relayPort)) {
                agent.getOutputStream().write(("GET /api/status HTTP/1.1\r\nHost: localhost:" + relayPort + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                final String answer = new String(agent.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(answer.endsWith("relayed"), answer);
            }
            assertTrue(received.get(30, TimeUnit.SECONDS).contains("Host: 127.0.0.1:" + controller.getLocalPort() + "\r\n"));

            relay.getOutputStream().close();
            assertTrue(relay.waitFor(30, TimeUnit.SECONDS), "relay still running after its parent's input closed");
            assertEquals(0, relay.exitValue());
        }
    }

    @Test
    void theFirstReadPassesByteForByteAndAClientIsClosedWhenTheControllerIsGone() throws Exception {
        final byte[] head = "POST /api/events HTTP/1.1\r\nHost: localhost\r\nContent-Length: 4\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        final byte[] request = Arrays.copyOf(head, head.length + 4);
        request[head.length] = (byte) 0x1f; // a gzip body: not UTF-8
        request[head.length + 1] = (byte) 0x8b;
        final int relayPort = freePort();
        final Process relay;
        try (ServerSocket controller = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            final CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> readBytes(controller, request.length));
            relay = startRelay(controller.getLocalPort(), relayPort);
            try (Socket agent = connectWithRetry(relayPort)) {
                agent.getOutputStream().write(request);
                assertArrayEquals(request, received.get(30, TimeUnit.SECONDS));
            }
        }
        try (Socket agent = connectWithRetry(relayPort)) {
            agent.setSoTimeout(10000);
            assertEquals(-1, agent.getInputStream().read()); // the controller refuses: the relay closes the client
        } finally {
            relay.destroy();
        }
    }

    private static Process startRelay(final int controllerPort, final int relayPort) throws Exception {
        return new ProcessBuilder(Arrays.asList(AgentRun.JAVA,
                "-cp", new File(AgentRun.DIST, "obnonex.jar").getAbsolutePath(),
                "-Dcom.obnonex.ControllerHost=127.0.0.1",
                "-Dcom.obnonex.ControllerPort=" + controllerPort,
                "-Dcom.obnonex.ControllerRelayPort=" + relayPort,
                "obnonex.relay.Relay")).redirectErrorStream(true).start();
    }

    // the first count bytes of the first connection that sends any (the connectivity test sends none)
    private static byte[] readBytes(final ServerSocket server, final int count) {
        try {
            while (true) {
                try (Socket socket = server.accept()) {
                    final byte[] read = socket.getInputStream().readNBytes(count);
                    if (read.length > 0) {
                        return read;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String serveOneRequest(final ServerSocket server) {
        try {
            while (true) {
                try (Socket socket = server.accept()) {
                    final InputStream in = socket.getInputStream();
                    final ByteArrayOutputStream request = new ByteArrayOutputStream();
                    int b;
                    while ((b = in.read()) != -1) {
                        request.write(b);
                        if (request.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
                            final OutputStream out = socket.getOutputStream();
                            out.write("HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\nrelayed".getBytes(StandardCharsets.UTF_8));
                            out.flush();
                            return request.toString(StandardCharsets.UTF_8);
                        }
                    }
                    // the relay's connectivity test connects and closes without a request
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Socket connectWithRetry(final int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (Exception notYet) {
                if (i > 100) {
                    throw notYet;
                }
                Thread.sleep(200);
            }
        }
    }
}
