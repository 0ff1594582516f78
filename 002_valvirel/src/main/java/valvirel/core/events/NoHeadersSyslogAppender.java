package valvirel.core.events;

import com.obnonex.org.apache.log4j.helpers.QuietWriter;
import com.obnonex.org.apache.log4j.helpers.SyslogWriter;
import com.obnonex.org.apache.log4j.helpers.TCPSyslogWriter;
import com.obnonex.org.apache.log4j.net.SyslogAppender;
import com.obnonex.org.apache.log4j.spi.LoggingEvent;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * A syslog appender that writes the header taken from each event's properties followed by the raw
 * message, with no layout.
 */
class NoHeadersSyslogAppender extends SyslogAppender {

    /**
     * Quiet writer used to write log messages to the Syslog daemon.
     */
    private final QuietWriter qw;

    /**
     * Is this appender going to use UDP?
     */
    private final boolean isUDP;

    /**
     * The maximum size we can pass to the UNIX syslog daemon.
     */
    private static final int MAX_MESSAGE_SIZE = 1024;

    /**
     * Instantiate a NoHeadersSyslogAppender and open the logging host.
     */
    NoHeadersSyslogAppender(final String host) {

        Writer syslogWriter;

        // The whole host string, prefix included, is handed to the TCP writer.
        if (host.startsWith("tcp:")) {
            syslogWriter = new TCPSyslogWriter(host);
            isUDP = false;
        } else {
            syslogWriter = new SyslogWriter(host);
            isUDP = true;
        }

        // errorHandler comes from the base appender. The QuietWriter reports write errors to it
        // instead of throwing.
        qw = new QuietWriter(syslogWriter, errorHandler);
        if (isUDP) // a "tcp:" host is no UDP host name for the stock writer
            setSyslogHost(host);
    }

    /**
     * Closes the underlying writer, unless the appender is already closed.
     */
    @Override
    public void close() {

        // Already closed
        if (closed) {
            return;
        }

        // Marked closed before closing the writer, so a second close returns early even if this
        // one fails.
        closed = true;

        try {
            qw.close();
        } catch (IOException ioe) {
            VMLog.error(LogCategory.LOGGING, "unable to close Syslog appender writer");
            VMLog.error(LogCategory.LOGGING, ioe);
        }

    }

    /**
     * At this point in time, the NoHeadersSyslogAppender does not require a
     * layout since messages already have their headers set and since the size
     * of the packet may have to be split.
     * <p/>
     * Thus, this method always returns false.
     */
    @Override
    public boolean requiresLayout() {
        return false;
    }

    /**
     * Get the syslog header property and write it followed by the message.
     * If the message is sent using UDP, it will be split to fit into
     * {@link #MAX_MESSAGE_SIZE}.
     */
    @Override
    public void append(LoggingEvent loggingEvent) {

        // If the appender is already closed
        if (closed) {
            return;
        }

        String header = loggingEvent.getProperty("Syslog Header");
        String message = String.valueOf(loggingEvent.getMessage());

        // TCP writes each message as one line. UDP output is split to stay within
        // MAX_MESSAGE_SIZE.
        if (isUDP)
            splitPacket(header, message);
        else
            qw.write(header + message + "\n");

    }

    /**
     * Will split a packet into multiple packets if required. Each packet is
     * at most {@link #MAX_MESSAGE_SIZE} bytes long, including the header, and
     * split parts are marked with a "..." continuation string.
     */
    private void splitPacket(final String header, final String packet) {

        // get the sizes so we can check if packet needs to be split
        int headerLength = header.getBytes().length;
        // Lengths are counted in bytes in the default charset, because the limit is in bytes.
        int packetLength = packet.getBytes().length;

        if (headerLength + packetLength <= MAX_MESSAGE_SIZE)
            qw.write(header + packet + "\n");
        else {

            // The margin of 4 covers the three-byte "..." and the newline. For example, a 24-byte
            // header gives split 996, and the first part is 24 + 996 + 3 + 1 = 1024 bytes.
            int split = MAX_MESSAGE_SIZE - headerLength - 4; // create a margin of
                                                             // error
            if (split + 3 >= packet.length()) // multi-byte characters: halve, or the parts would not shrink
                split = packet.length() / 2;

            // recurse down for split
            splitPacket(header, packet.substring(0, split) + "...");
            // Both halves recurse until each one fits. The continuation marks both the end of the
            // first part and the start of the next.
            splitPacket(header, "..." + packet.substring(split));

        }

    }

}
