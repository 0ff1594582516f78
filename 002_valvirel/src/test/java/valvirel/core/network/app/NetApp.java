package valvirel.core.network.app;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetApp {
    // as InetSocketAddress(host, port) resolves the host, which call the agent rewrites in the JDK
    public static boolean connectTo(String host, int port) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), 2000);
            return socket.isConnected();
        }
    }
}
