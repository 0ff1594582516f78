package valvirel.core.accessors;

import valvirel.core.utils.MegamorphicMethod;

public final class ServletInputStreamAccessor extends Accessor {
    private final MegamorphicMethod<Integer> readLine = method("$/ServletInputStream.readLine([BII)I");
    private final MegamorphicMethod<Boolean> isFinished = method("$/ServletInputStream.isFinished()Z");
    private final MegamorphicMethod<Boolean> isReady = method("$/ServletInputStream.isReady()Z");
    private final MegamorphicMethod<Void> setReadListener = method("$/ServletInputStream.setReadListener(L$/ReadListener;)V");

    ServletInputStreamAccessor(String api) {
        super(api);
    }

    public MegamorphicMethod<Integer> getServletInputStream_readLine() {
        return readLine;
    }

    public MegamorphicMethod<Boolean> getServletInputStream_isFinished() {
        return isFinished;
    }

    public MegamorphicMethod<Boolean> getServletInputStream_isReady() {
        return isReady;
    }

    public MegamorphicMethod<Void> getServletInputStream_setReadListener() {
        return setReadListener;
    }
}
