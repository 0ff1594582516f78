/*
 * Sink that takes one message string together with its level.
 */
package obnonex.safezone;

import java.util.logging.Level;

interface LoggerOutput {

    public abstract void println(String message, Level level);

}
