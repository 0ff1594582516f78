package valvirel.core.tainting;

public interface TaintingService extends TaintInformationService, TaintSwitch {

    String newTaintedString(String string, TaintData[] data);

    String newTaintedString(String string, TaintData data);

    String newTaintedString(char[] chars, TaintData[] data);

    String newTaintedString(char[] chars, int offset, int length, TaintData[] data);

    String toTaintedString(char[] chars, int offset, int length);

    void clearTaintData(String string);

    @Deprecated
    void setTaintDataDeprecated(String string, TaintData[] data);

    void setTaintData(StringBuilder string, TaintData[] data);

    void setTaintData(StringBuffer string, TaintData[] data);

    void setTaintData(byte[] bytes, TaintData[] data);

    void setTaintData(char[] chars, TaintData[] data);

    void updateTaintData(StringBuilder string, TaintData[] oldData, TaintData[] newData);

    void updateTaintData(StringBuffer string, TaintData[] oldData, TaintData[] newData);

    void updateTaintData(byte[] bytes, int dataStart, TaintData[] from, int fromStart, int length);

    void updateTaintData(char[] chars, int dataStart, TaintData[] from, int fromStart, int length);

    int maxTaintSize();

    boolean isUsingCapacityExpansion();
}
