package valvirel.core.accessors;

import valvirel.core.utils.MegamorphicMethod;

public final class BodyContentAccessor extends Accessor {
    private final MegamorphicMethod<Void> clearBody = method("$/jsp/tagext/BodyContent.clearBody()V");
    private final MegamorphicMethod<Object> getEnclosingWriter = method("$/jsp/tagext/BodyContent.getEnclosingWriter()L$/jsp/JspWriter;");
    private final MegamorphicMethod<Object> getReader = method("$/jsp/tagext/BodyContent.getReader()Ljava/io/Reader;");
    private final MegamorphicMethod<String> getString = method("$/jsp/tagext/BodyContent.getString()Ljava/lang/String;");
    private final MegamorphicMethod<Void> writeOut = method("$/jsp/tagext/BodyContent.writeOut(Ljava/io/Writer;)V");

    BodyContentAccessor(String api) {
        super(api);
    }

    public void clearBody(Object bodyContent) {
        clearBody.invoke(bodyContent);
    }

    public Object getEnclosingWriter(Object bodyContent) {
        return getEnclosingWriter.invoke(bodyContent);
    }

    public Object getReader(Object bodyContent) {
        return getReader.invoke(bodyContent);
    }

    public String getString(Object bodyContent) {
        return getString.invoke(bodyContent);
    }

    public void writeOut(Object bodyContent, Object out) {
        writeOut.invoke(bodyContent, out);
    }
}
