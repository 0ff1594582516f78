package valvirel.core.deserial;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;

import valvirel.core.Messages;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.DeserialTrampoline;

public final class DeserialTrampolineImpl extends DeserialTrampoline {
    private final DeserialBackend deserialBackend;
    private final Tainter tainter;

    public DeserialTrampolineImpl(TaintingService taintingService, DeserialBackend deserialBackend,
            DeserialConfiguration configuration, TaintDataFactory taintDataFactory) {
        this.deserialBackend = deserialBackend;
        this.tainter = new Tainter(taintingService, TaintSource.DESERIALIZATION, taintDataFactory);
    }

    // counts what the object stream reads while it deserializes (DeserialMaxRead)
    @Override
    protected InputStream initImpl(InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                count(b < 0 ? 0 : 1);
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                count(n);
                return n;
            }
        };
    }

    private void count(int bytesRead) throws IOException {
        if (deserialBackend.refuseRead(bytesRead)) {
            throw new InvalidObjectException(Messages.Deserial.CWE_400);
        }
    }

    @Override
    protected Object readObjectImpl(ObjectInputStream stream, boolean unshared) throws IOException, ClassNotFoundException {
        deserialBackend.enterDeserialization();
        try {
            return tainter.taint(unshared ? stream.readUnshared() : stream.readObject());
        } finally {
            deserialBackend.exitDeserialization();
        }
    }
}
