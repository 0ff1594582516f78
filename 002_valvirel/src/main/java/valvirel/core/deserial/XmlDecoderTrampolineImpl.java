package valvirel.core.deserial;

import java.beans.XMLDecoder;

import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.XmlDecoderTrampoline;

public final class XmlDecoderTrampolineImpl extends XmlDecoderTrampoline {
    private final DeserialBackend deserialBackend;
    private final Tainter tainter;

    public XmlDecoderTrampolineImpl(TaintingService taintingService, DeserialBackend deserialBackend,
            TaintDataFactory taintDataFactory) {
        this.deserialBackend = deserialBackend;
        this.tainter = new Tainter(taintingService, TaintSource.DESERIALIZATION, taintDataFactory);
    }

    @Override
    protected Object readObjectImpl(XMLDecoder decoder) {
        deserialBackend.enterDeserialization();
        try {
            return tainter.taint(decoder.readObject());
        } finally {
            deserialBackend.exitDeserialization();
        }
    }
}
