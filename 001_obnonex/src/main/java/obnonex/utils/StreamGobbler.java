package obnonex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import obnonex.safezone.Configuration;

/**
 * Drains a child process stream, echoing each line with a prefix when asked to.
 */
public final class StreamGobbler extends Thread {

    private final InputStream stream;
    private final String prefix;
    private final boolean echo;

    public StreamGobbler(final InputStream stream, final String prefix, final boolean echo) {
        this.stream = stream;
        this.prefix = prefix;
        this.echo = echo;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (echo) {
                    Configuration.getSystemErr().println(prefix + line);
                }
            }
        } catch (final IOException ignore) {
        }
    }
}
