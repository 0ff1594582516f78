package com.obnonex.org.apache.log4j.helpers;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Writes syslog lines over TCP to "tcp:host:port". Connects on first write and reconnects once when a
 * write fails.
 */
public class TCPSyslogWriter extends Writer {

    private final String host;
    private final int port;
    private Socket socket;
    private Writer out;

    public TCPSyslogWriter(String syslogHost) {
        String hostAndPort = syslogHost.substring(syslogHost.indexOf(':') + 1);
        int colon = hostAndPort.lastIndexOf(':');
        this.host = hostAndPort.substring(0, colon);
        this.port = Integer.parseInt(hostAndPort.substring(colon + 1));
    }

    @Override
    public synchronized void write(char[] buf, int off, int len) throws IOException {
        try {
            send(buf, off, len);
        } catch (IOException lost) {
            close();
            send(buf, off, len);
        }
    }

    private void send(char[] buf, int off, int len) throws IOException {
        if (out == null) {
            socket = new Socket(host, port);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }
        out.write(buf, off, len);
        out.flush();
    }

    @Override
    public synchronized void flush() throws IOException {
        if (out != null)
            out.flush();
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }
}
