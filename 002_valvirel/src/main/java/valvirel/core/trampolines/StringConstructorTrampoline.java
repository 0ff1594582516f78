package valvirel.core.trampolines;

import java.nio.charset.Charset;

/** Called after a String, StringBuilder or StringBuffer has been constructed, with the constructor's arguments. */
public abstract class StringConstructorTrampoline {
    private static StringConstructorTrampoline impl;

    protected StringConstructorTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected static StringConstructorTrampoline getImpl() {
        return impl;
    }

    public static void init(String n, String a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(String n, StringBuilder a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(String n, StringBuffer a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(String n, char[] a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(String n, char[] a, int off, int len) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a, off, len);
        }
    }

    public static void init(String n, byte[] a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(String n, byte[] a, int hibyte) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a, hibyte);
        }
    }

    public static void init(String n, byte[] a, int off, int len) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a, off, len);
        }
    }

    public static void init(String n, byte[] a, int hibyte, int off, int len) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a, hibyte, off, len);
        }
    }

    public static void init(String n, byte[] a, String charsetName) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a, charsetName);
        }
    }

    public static void init(String n, byte[] a, Charset charset) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a, charset);
        }
    }

    public static void init(String n, byte[] a, int off, int len, String charsetName) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a, off, len, charsetName);
        }
    }

    public static void init(String n, byte[] a, int off, int len, Charset charset) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a, off, len, charset);
        }
    }

    public static void init(StringBuilder n, String a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(StringBuilder n, StringBuilder a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(StringBuilder n, StringBuffer a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(StringBuffer n, String a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(StringBuffer n, StringBuilder a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(StringBuffer n, StringBuffer a) {
        StringConstructorTrampoline i = impl;
        if (i != null) {
            i.initImpl(n, a);
        }
    }

    public static void init(StringBuilder n, CharSequence a) {
        if (a instanceof String) {
            init(n, (String) a);
        } else if (a instanceof StringBuilder) {
            init(n, (StringBuilder) a);
        } else if (a instanceof StringBuffer) {
            init(n, (StringBuffer) a);
        }
    }

    public static void init(StringBuffer n, CharSequence a) {
        if (a instanceof String) {
            init(n, (String) a);
        } else if (a instanceof StringBuilder) {
            init(n, (StringBuilder) a);
        } else if (a instanceof StringBuffer) {
            init(n, (StringBuffer) a);
        }
    }

    protected abstract void initImpl(String n, String a);

    protected abstract void initImpl(String n, StringBuilder a);

    protected abstract void initImpl(String n, StringBuffer a);

    protected abstract void initImpl(String n, char[] a);

    protected abstract void initImpl(String n, char[] a, int off, int len);

    protected abstract void initImpl(String n, byte[] a);

    protected abstract void initImpl(String n, byte[] a, int hibyte);

    protected abstract void initImpl(String n, byte[] a, int off, int len);

    protected abstract void initImpl(String n, byte[] a, int hibyte, int off, int len);

    protected abstract void initImpl(String n, byte[] a, String charsetName);

    protected abstract void initImpl(String n, byte[] a, Charset charset);

    protected abstract void initImpl(String n, byte[] a, int off, int len, String charsetName);

    protected abstract void initImpl(String n, byte[] a, int off, int len, Charset charset);

    protected abstract void initImpl(StringBuilder n, String a);

    protected abstract void initImpl(StringBuilder n, StringBuilder a);

    protected abstract void initImpl(StringBuilder n, StringBuffer a);

    protected abstract void initImpl(StringBuffer n, String a);

    protected abstract void initImpl(StringBuffer n, StringBuilder a);

    protected abstract void initImpl(StringBuffer n, StringBuffer a);
}
