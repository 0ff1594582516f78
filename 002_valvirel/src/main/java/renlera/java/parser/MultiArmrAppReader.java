package renlera.java.parser;

import renlera.api.core.ArmrApp;
import renlera.java.InvalidArmrAppException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Reads the mods of several sources. A failing source is reported by an exception (InvalidArmrSyntaxError or
 * InvalidArmrAppException) and skipped: the next call goes on with the next source and returns the mods of all
 * good sources. Of mods with the same name only the one with the highest version() is kept.
 */
public abstract class MultiArmrAppReader<R extends BufferedReader> {
    private final Map<String, ArmrApp> apps = new LinkedHashMap<>();
    private int nextSource;

    protected abstract int getSourceCount();

    protected abstract String getSourcePath(int index);

    protected abstract R openReader(int index) throws IOException;

    public Collection<ArmrApp> readApps() throws InvalidArmrAppException {
        while (nextSource < getSourceCount()) {
            int index = nextSource++;
            String path = getSourcePath(index);
            Collection<ArmrApp> read;
            try (R reader = openReader(index)) {
                read = new ArmrParser(path, reader).parseApps();
            } catch (IOException e) {
                throw new InvalidArmrAppException("cannot read ARMR source: " + e, path);
            }
            Map<String, ArmrApp> merged = new LinkedHashMap<>(apps);
            for (ArmrApp app : read) {
                String name = app.getAppName().toString();
                ArmrApp other = merged.get(name);
                int order = other == null ? 1 : compareVersions(app.getAppVersion().toString(), other.getAppVersion().toString());
                if (order == 0) {
                    throw new InvalidArmrAppException("mod \"" + name + "\" version " + app.getAppVersion() + " is defined more than once", path);
                }
                if (order > 0) {
                    merged.put(name, app);
                }
            }
            apps.clear();
            apps.putAll(merged);
        }
        return new ArrayList<>(apps.values());
    }

    private static int compareVersions(String left, String right) {
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            int compared = Long.compare(i < l.length ? Long.parseLong(l[i]) : 0, i < r.length ? Long.parseLong(r[i]) : 0);
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }
}
