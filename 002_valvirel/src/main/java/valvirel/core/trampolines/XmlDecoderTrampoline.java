package valvirel.core.trampolines;

import java.beans.XMLDecoder;

/** java.beans.XMLDecoder: reading objects runs the statements of the XML, i.e. it deserializes. */
public abstract class XmlDecoderTrampoline {
    private static XmlDecoderTrampoline impl;

    protected XmlDecoderTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook("java/beans/XMLDecoder")
    public static Object readObject(XMLDecoder decoder) {
        XmlDecoderTrampoline i = impl;
        return i == null ? decoder.readObject() : i.readObjectImpl(decoder);
    }

    protected abstract Object readObjectImpl(XMLDecoder decoder);
}
