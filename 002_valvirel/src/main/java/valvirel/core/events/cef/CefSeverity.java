package valvirel.core.events.cef;

/**
 * The CEF severity header, with the syslog severity used for the syslog PRI.
 */
public enum CefSeverity {

    LOW("Low", 6),
    MEDIUM("Medium", 5),
    HIGH("High", 4),
    VERY_HIGH("Very-High", 2);

    private final String cefName;
    final int syslogSeverity;

    CefSeverity(String cefName, int syslogSeverity) {
        this.cefName = cefName;
        this.syslogSeverity = syslogSeverity;
    }

    /** A rule's severity: a name ("High", "very-high", "VERY_HIGH") or a CEF number 0-10. */
    public static CefSeverity fromString(String severity) {
        String value = severity.trim();
        for (CefSeverity cefSeverity : values()) {
            if (cefSeverity.cefName.equalsIgnoreCase(value) || cefSeverity.name().equalsIgnoreCase(value))
                return cefSeverity;
        }
        int number = Integer.parseInt(value);
        if (number < 0 || number > 10)
            throw new IllegalArgumentException(severity);
        return number <= 3 ? LOW : number <= 6 ? MEDIUM : number <= 8 ? HIGH : VERY_HIGH;
    }

    @Override
    public String toString() {
        return cefName;
    }
}
