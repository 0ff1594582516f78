/*
 * An immutable event record with a time, a message, header values and key/value extensions; one
 * factory builds the buffer-full warning.
 */
package obnonex.events;

public final class SecurityEvent {

    public final long time;
    public final String message;
    public final Object[] headers;
    public final String[][] extensions;

    /**
     * Keeps the given arrays by reference, so changes the caller makes to them later show up in
     * the event.
     */
    public SecurityEvent(long time, String message, Object[] headers, String[][] extensions) {
        this.time = time;
        this.message = message;
        this.headers = headers;
        this.extensions = extensions;
    }
    
    /**
     * Each extension row is a key and a value; bufferLimit is written in decimal as the "limit"
     * value.
     */
    public static SecurityEvent bufferIsFullEvent(long timestamp, int bufferLimit){
        String msg = "Too many security events generated. Some events were not send to the Portal.";
        
        return new SecurityEvent(timestamp, msg,
            new String[] { "ARMR", "1", "Internal", "Warning", "Medium" },
            new String[][] {
                { "outcome", "failure" },
                { "msg", msg },
                { "reason", "Security events buffer is full." },
                { "limit", Integer.toString(bufferLimit) },
        });
    }
}
