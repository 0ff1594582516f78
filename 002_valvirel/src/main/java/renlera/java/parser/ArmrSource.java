package renlera.java.parser;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * One ARMR text: a .armr file, or a .armr entry of a zip ("<zip path>::<entry name>").
 */
public interface ArmrSource {

    String getAbsoluteFilePath();

    BufferedReader openReader() throws IOException;
}
