package valvirel.core.recompiler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;

/** A class file with its header and constant pool read lazily, without parsing the code. */
public final class ClassFileInfo {
    private static final int CONSTANT_UTF8 = 1;

    private final byte[] bytes;
    private final int start;
    private final int length;
    private ClassReader reader;
    private Set<String> utf8Constants;

    public ClassFileInfo(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public ClassFileInfo(byte[] bytes, int start, int length) {
        this.bytes = bytes;
        this.start = start;
        this.length = length;
        try {
            this.reader = new ClassReader(bytes, start, length);
        } catch (RuntimeException notAClassFile) {
            this.reader = null;
        }
    }

    public String getName() {
        return reader == null ? null : reader.getClassName();
    }

    public String getSuperclass() {
        return reader == null ? null : reader.getSuperName();
    }

    public boolean hasNoName() {
        try {
            return getName() == null;
        } catch (RuntimeException malformed) {
            return true;
        }
    }

    public int getMajorVersion() {
        return reader == null ? 0 : reader.readUnsignedShort(start + 6);
    }

    /** True if these bytes are the class file of the given loaded class. */
    public boolean isCompatible(Class<?> clazz) {
        return !hasNoName() && getName().equals(clazz.getName().replace('.', '/'));
    }

    /** True if the constant pool holds the given (ASCII) name, e.g. a class or method name the class refers to. */
    public boolean containsUtf8(String constant) {
        if (utf8Constants == null) {
            Set<String> constants = new HashSet<String>();
            if (reader != null) {
                for (int i = 1; i < reader.getItemCount(); i++) {
                    int offset = reader.getItem(i);
                    if (offset > 0 && bytes[offset - 1] == CONSTANT_UTF8) {
                        constants.add(new String(bytes, offset + 2, reader.readUnsignedShort(offset),
                                StandardCharsets.ISO_8859_1));
                    }
                }
            }
            utf8Constants = constants;
        }
        return utf8Constants.contains(constant);
    }

    ClassReader getReader() {
        return reader;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getStartIndex() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public byte[] getBytesTrimmed() {
        return start == 0 && length == bytes.length ? bytes : Arrays.copyOfRange(bytes, start, start + length);
    }
}
