package valvirel.core.accessors;

import java.io.IOException;

import valvirel.core.utils.MegamorphicMethod;

/**
 * javax|jakarta.servlet.jsp.JspWriter; print/println of a primitive go through print(Object), which prints the same text
 */
public final class JspWriterAccessor extends Accessor {
    private final MegamorphicMethod<Void> close = method("java/io/Writer.close()V");
    private final MegamorphicMethod<Void> flush = method("java/io/Writer.flush()V");
    private final MegamorphicMethod<Void> writeInt = method("java/io/Writer.write(I)V");
    private final MegamorphicMethod<Void> writeChars = method("java/io/Writer.write([C)V");
    private final MegamorphicMethod<Void> writeCharsRange = method("java/io/Writer.write([CII)V");
    private final MegamorphicMethod<Void> writeString = method("java/io/Writer.write(Ljava/lang/String;)V");
    private final MegamorphicMethod<Void> writeStringRange = method("java/io/Writer.write(Ljava/lang/String;II)V");
    private final MegamorphicMethod<Object> append = method("java/io/Writer.append(Ljava/lang/CharSequence;)Ljava/io/Writer;");
    private final MegamorphicMethod<Object> appendRange = method("java/io/Writer.append(Ljava/lang/CharSequence;II)Ljava/io/Writer;");
    private final MegamorphicMethod<Object> appendChar = method("java/io/Writer.append(C)Ljava/io/Writer;");
    private final MegamorphicMethod<Boolean> isAutoFlush = method("$/jsp/JspWriter.isAutoFlush()Z");
    private final MegamorphicMethod<Integer> getBufferSize = method("$/jsp/JspWriter.getBufferSize()I");
    private final MegamorphicMethod<Integer> getRemaining = method("$/jsp/JspWriter.getRemaining()I");
    private final MegamorphicMethod<Void> clear = method("$/jsp/JspWriter.clear()V");
    private final MegamorphicMethod<Void> clearBuffer = method("$/jsp/JspWriter.clearBuffer()V");
    private final MegamorphicMethod<Void> newLine = method("$/jsp/JspWriter.newLine()V");
    private final MegamorphicMethod<Void> printChars = method("$/jsp/JspWriter.print([C)V");
    private final MegamorphicMethod<Void> printObject = method("$/jsp/JspWriter.print(Ljava/lang/Object;)V");
    private final MegamorphicMethod<Void> println = method("$/jsp/JspWriter.println()V");
    private final MegamorphicMethod<Void> printlnChars = method("$/jsp/JspWriter.println([C)V");
    private final MegamorphicMethod<Void> printlnObject = method("$/jsp/JspWriter.println(Ljava/lang/Object;)V");

    JspWriterAccessor(String api) {
        super(api);
    }

    public void close(Object jw) throws IOException {
        close.invoke(jw);
    }

    public void flush(Object jw) throws IOException {
        flush.invoke(jw);
    }

    public void write(Object jw, int c) throws IOException {
        writeInt.invoke(jw, c);
    }

    public void write(Object jw, char[] chars) throws IOException {
        writeChars.invoke(jw, (Object) chars);
    }

    public void write(Object jw, char[] chars, int off, int len) throws IOException {
        writeCharsRange.invoke(jw, chars, off, len);
    }

    public void write(Object jw, String str) throws IOException {
        writeString.invoke(jw, str);
    }

    public void write(Object jw, String str, int off, int len) throws IOException {
        writeStringRange.invoke(jw, str, off, len);
    }

    public void append(Object jw, CharSequence csq) throws IOException {
        append.invoke(jw, csq);
    }

    public void append(Object jw, CharSequence csq, int start, int end) throws IOException {
        appendRange.invoke(jw, csq, start, end);
    }

    public void append(Object jw, char c) throws IOException {
        appendChar.invoke(jw, c);
    }

    public boolean isAutoFlush(Object jw) {
        return isAutoFlush.invokeBoolean(jw);
    }

    public int getBufferSize(Object jw) {
        return getBufferSize.invokeInt(jw);
    }

    public int getRemaining(Object jw) {
        return getRemaining.invokeInt(jw);
    }

    public void clear(Object jw) throws IOException {
        clear.invoke(jw);
    }

    public void clearBuffer(Object jw) throws IOException {
        clearBuffer.invoke(jw);
    }

    public void newLine(Object jw) throws IOException {
        newLine.invoke(jw);
    }

    public void print(Object jw, char[] chars) throws IOException {
        printChars.invoke(jw, (Object) chars);
    }

    public void print(Object jw, Object value) throws IOException {
        printObject.invoke(jw, value);
    }

    public void println(Object jw) throws IOException {
        println.invoke(jw);
    }

    public void println(Object jw, char[] chars) throws IOException {
        printlnChars.invoke(jw, (Object) chars);
    }

    public void println(Object jw, Object value) throws IOException {
        printlnObject.invoke(jw, value);
    }
}
