package valvirel.core.tainting;

/** Read-only view of the taint of strings, builders and arrays. */
public interface TaintInformationService {

    TaintData[] getTaintData(String string);

    TaintData[] getTaintData(StringBuilder string);

    TaintData[] getTaintData(StringBuffer string);

    TaintData[] getTaintData(byte[] bytes);

    TaintData[] getTaintData(char[] chars);

    boolean isTainted(String string);

    boolean isTainted(StringBuilder string);

    boolean isTainted(StringBuffer string);

    boolean isTainted(byte[] bytes);

    boolean isTainted(char[] chars);

    boolean isNotTainted(String string);

    boolean isNotTainted(StringBuilder string);

    boolean isNotTainted(StringBuffer string);

    boolean isNotTainted(byte[] bytes);

    boolean isNotTainted(char[] chars);

    boolean isTaintingEnabled();

    boolean isTaintSourceEnabled(TaintSource source);
}
