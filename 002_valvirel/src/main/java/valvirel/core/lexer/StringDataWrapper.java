package valvirel.core.lexer;

import valvirel.core.tainting.TaintData;

public final class StringDataWrapper extends DataWrapper {
    private String value;
    private TaintData[] taintData;

    public DataWrapper wrap(String value, int offset, int end, TaintData[] taintData) {
        this.value = value;
        this.taintData = taintData;
        this.start = offset;
        this.offset = offset;
        this.end = end;
        this.modified = false;
        return this;
    }

    @Override
    public char charAt(int index) {
        return value.charAt(index);
    }

    @Override
    public String toString(int from, int to) {
        return value.substring(from, to);
    }

    @Override
    public TaintData[] getTaintData() {
        return taintData;
    }

    @Override
    public void insert(int index, String text) {
        value = value.substring(0, index) + text + value.substring(index);
        if (taintData != null) {
            TaintData[] moved = new TaintData[taintData.length + text.length()];
            System.arraycopy(taintData, 0, moved, 0, index);
            System.arraycopy(taintData, index, moved, index + text.length(), taintData.length - index);
            taintData = moved;
        }
        end += text.length();
        offset = index + text.length();
        modified = true;
    }
}
