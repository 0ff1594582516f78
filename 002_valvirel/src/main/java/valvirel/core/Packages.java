/*
 * Defines package prefixes in two notations, dotted names and slash-separated internal names, and
 * tests whether an internal class name falls under one of the agent's own prefixes.
 */
package valvirel.core;

public class Packages {

    private static final String OBNONEX = "obnonex";
    public static final String OBNONEX_PKG = OBNONEX + ".";
    public static final String OBNONEX_INT = OBNONEX + "/";
    private static final String COM_OBNONEX_INT = "com/" + OBNONEX_INT; // --> <<com/obnonex/>>
    public static final String VALVIREL = "valvirel";
    public static final String VALVIREL_INT = VALVIREL +"/";
    public static final String VALVIREL_PKG = VALVIREL + ".";
    private static final String VALVIREL_CORE_INT = VALVIREL_INT + "core/";
    public static final String VALVIREL_CORE = VALVIREL + ".core";
    public static final String RENLERA = "renlera";
    private static final String RENLERA_INT = RENLERA + "/";
    public static final String RENLERA_PKG = RENLERA + ".";


    /**
     * Only slash notation matches: true for names starting with any of four internal prefixes,
     * e.g. valvirel/core/Messages, false for valvirel/other/X or dotted names; a null input throws
     * NullPointerException.
     */
    public static boolean isObnonexPackageInt( String symbolInternalNotation) {
        return (symbolInternalNotation.startsWith(RENLERA_INT)) ||
                (symbolInternalNotation.startsWith(COM_OBNONEX_INT)) ||
                (symbolInternalNotation.startsWith(VALVIREL_CORE_INT)) ||
                (symbolInternalNotation.startsWith(OBNONEX_INT));
    }
}
