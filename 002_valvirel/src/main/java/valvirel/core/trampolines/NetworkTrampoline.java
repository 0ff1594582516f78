package valvirel.core.trampolines;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/** Socket connections (Socket.connect(SocketAddress) and the Socket(host, port) constructors end here). */
public abstract class NetworkTrampoline {
    private static NetworkTrampoline impl;

    protected NetworkTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook("java/net/Socket")
    public static void connect(Socket socket, SocketAddress endpoint, int timeout) throws IOException {
        NetworkTrampoline i = impl;
        if (i != null) {
            i.connectImpl(endpoint);
        }
        socket.connect(endpoint, timeout);
    }

    protected abstract void connectImpl(SocketAddress endpoint);
}
