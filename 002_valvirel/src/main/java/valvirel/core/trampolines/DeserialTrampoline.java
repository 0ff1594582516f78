package valvirel.core.trampolines;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Java deserialization: each new object stream (DeserialConsumerFactory) and the reads that deserialize objects. */
public abstract class DeserialTrampoline {
    private static DeserialTrampoline impl;

    protected DeserialTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /** Called with the argument of each ObjectInputStream(InputStream) constructor; the result is passed instead. */
    public static InputStream init(InputStream in) {
        DeserialTrampoline i = impl;
        return i == null || in == null ? in : i.initImpl(in);
    }

    @Hook("java/io/ObjectInputStream")
    public static Object readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        DeserialTrampoline i = impl;
        return i == null ? stream.readObject() : i.readObjectImpl(stream, false);
    }

    @Hook("java/io/ObjectInputStream")
    public static Object readUnshared(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        DeserialTrampoline i = impl;
        return i == null ? stream.readUnshared() : i.readObjectImpl(stream, true);
    }

    protected abstract InputStream initImpl(InputStream in);

    protected abstract Object readObjectImpl(ObjectInputStream stream, boolean unshared)
            throws IOException, ClassNotFoundException;
}
