package renlera.java.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipArmrSource implements ArmrSource {
    private final String zipPath; // the archive is opened for each read, not held open
    private final ZipEntry entry;

    public ZipArmrSource(ZipFile zipFile, ZipEntry entry) {
        this.zipPath = zipFile.getName();
        this.entry = entry;
    }

    @Override
    public String getAbsoluteFilePath() {
        return new File(zipPath).getAbsolutePath() + "::" + entry.getName();
    }

    @Override
    public BufferedReader openReader() throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            return new BufferedReader(new StringReader(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8)));
        }
    }
}
