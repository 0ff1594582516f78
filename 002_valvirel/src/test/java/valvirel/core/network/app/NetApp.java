package valvirel.core.network.app;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetApp {
    public static int lookup(String host) throws Exception {
        return InetAddress.getAllByName(host).length;
    }

    // as InetSocketAddress(host, port) resolves the host, which call the agent rewrites in the JDK
    public static boolean connectTo(String host, int port) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), 2000);
            return socket.isConnected();
        }
    }

    public static boolean connect(String ip, int port) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 2000);
            return socket.isConnected();
        }
    }
}
