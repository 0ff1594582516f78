package valvirel.core.deserial.app;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

public final class Reader {
    public static Object read(byte[] data) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }
}
