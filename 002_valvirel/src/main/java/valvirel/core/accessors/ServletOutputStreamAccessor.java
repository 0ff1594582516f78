package valvirel.core.accessors;

import java.io.IOException;

import valvirel.core.utils.MegamorphicMethod;

/**
 * javax|jakarta.servlet.ServletOutputStream: the methods it adds to OutputStream.
 */
public final class ServletOutputStreamAccessor extends Accessor {
    private final MegamorphicMethod<Void> print = method("$/ServletOutputStream.print(Ljava/lang/String;)V");
    private final MegamorphicMethod<Boolean> isReady = method("$/ServletOutputStream.isReady()Z");
    private final MegamorphicMethod<Void> setWriteListener = method("$/ServletOutputStream.setWriteListener(L$/WriteListener;)V");

    ServletOutputStreamAccessor(String api) {
        super(api);
    }

    public void print(Object os, String s) throws IOException {
        print.invoke(os, s);
    }

    public boolean isReady(Object os) {
        return isReady.invokeBoolean(os);
    }

    public void setWriteListener(Object os, Object writeListener) {
        setWriteListener.invoke(os, writeListener);
    }
}
