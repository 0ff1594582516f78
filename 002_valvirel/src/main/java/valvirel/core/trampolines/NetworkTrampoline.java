package valvirel.core.trampolines;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * Socket connections (Socket.connect(SocketAddress) and the Socket(host, port) constructors end here), and the host
 * names they are resolved from (InetSocketAddress(host, port) calls InetAddress.getByName).
 */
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

    @Hook("java/net/InetAddress")
    public static InetAddress getByName(String host) throws UnknownHostException {
        InetAddress address = InetAddress.getByName(host);
        NetworkTrampoline i = impl;
        return i == null ? address : i.resolvedImpl(host, address);
    }

    protected abstract void connectImpl(SocketAddress endpoint);

    protected abstract InetAddress resolvedImpl(String host, InetAddress address) throws UnknownHostException;
}
