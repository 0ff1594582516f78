package valvirel.core.lexer;

import valvirel.core.tainting.TaintData;

/**
 * A window [start, end) of text being lexed; offset is the lexer's position in it.
 */
public abstract class DataWrapper implements Cloneable {
    public int offset;
    public int start;
    public int end;
    public boolean modified;

    public abstract char charAt(int index);

    public abstract String toString(int from, int to);

    // per-char taint, index-parallel to the text; null when untainted
    public abstract TaintData[] getTaintData();

    // inserts text at index (e.g. a CSRF token), moving the offset past it
    public abstract void insert(int index, String text);

    public int indexOf(char c, int from) {
        for (int i = from; i < end; i++) {
            if (charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    public boolean startsWith(String prefix, int at) {
        if (at < 0 || at + prefix.length() > end) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (charAt(at + i) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public int available() {
        return end - offset;
    }

    public void moveOffset(int count) {
        offset += count;
    }

    public void setBounds(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    // the text lexed so far, with any modification
    public String getLexedData() {
        return toString(start, end);
    }

    public String debugString() {
        return "[start=" + start + ", offset=" + offset + ", end=" + end + ", modified=" + modified + "]";
    }

    @Override
    public DataWrapper clone() {
        try {
            return (DataWrapper) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
