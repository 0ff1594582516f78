package valvirel.core.network.app;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetApp {
    public static int lookup(String host) throws Exception {
        return InetAddress.getAllByName(host).length;
    }

    public static boolean connect(String ip, int port) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 2000);
            return socket.isConnected();
        }
    }
}
