package renlera.java.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ArmrSourceArmrAppReader extends MultiArmrAppReader<BufferedReader> {
    private final List<ArmrSource> sources;

    public ArmrSourceArmrAppReader(Collection<ArmrSource> sources) {
        this.sources = new ArrayList<>(sources);
    }

    @Override
    protected int getSourceCount() {
        return sources.size();
    }

    @Override
    protected String getSourcePath(int index) {
        return sources.get(index).getAbsoluteFilePath();
    }

    @Override
    protected BufferedReader openReader(int index) throws IOException {
        return sources.get(index).openReader();
    }
}
