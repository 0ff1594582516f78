package valvirel.core.tainting;

import java.util.Arrays;

/** Marks data entering the application from one taint source (request input, database values) as tainted. */
public final class Tainter {

    private final TaintingService taintingService;
    private final TaintSource source;
    private final TaintDataFactory taintDataFactory;

    public Tainter(TaintingService taintingService, TaintSource source, TaintDataFactory taintDataFactory) {
        this.taintingService = taintingService;
        this.source = source;
        this.taintDataFactory = taintDataFactory;
    }

    public boolean isTaintingEnabled() {
        return taintingService.isTaintingEnabled();
    }

    public boolean isStringTainted(String string) {
        return taintingService.isTainted(string);
    }

    // keeps the taint of a string that is already tainted (e.g. request input read back from the database)
    public String taint(String string) {
        if (string == null || taintingService.isTainted(string)) {
            return string;
        }
        return taintForce(string);
    }

    public String taintForce(String string) {
        if (string == null || string.isEmpty() || !isTaintingEnabled()) {
            return string;
        }
        return taintingService.newTaintedString(string, taintDataFactory.createTaintData(source));
    }

    public String[] taint(String[] strings) {
        if (strings == null || !isTaintingEnabled()) {
            return strings;
        }
        String[] tainted = strings.clone();
        for (int i = 0; i < tainted.length; i++) {
            tainted[i] = taint(tainted[i]);
        }
        return tainted;
    }

    public StringBuffer taint(StringBuffer buffer) {
        if (buffer == null || buffer.length() == 0 || !isTaintingEnabled() || taintingService.isTainted(buffer)) {
            return buffer;
        }
        StringBuffer tainted = new StringBuffer(buffer);
        TaintData[] data = new TaintData[tainted.length()];
        Arrays.fill(data, taintDataFactory.createTaintData(source));
        taintingService.setTaintData(tainted, data);
        return tainted;
    }

    public Object taint(Object value) {
        return value instanceof String ? taint((String) value) : value;
    }
}
