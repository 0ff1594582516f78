package valvirel.core.recompiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Writes a recompiled class. The frames the factories kept are written as they are; when a factory invalidated them
 * they are computed again, reading the class hierarchy from class file resources of the class's loader, so no
 * class is loaded or initialized while transforming.
 * Below the threshold the original constant pool is kept (entries keep their indexes), above it a compact pool is built.
 */
public class ClassWriterVisitor extends ClassWriter {
    private static final String OBJECT = "java/lang/Object";

    private final RecompilerClassVisitor clazz;
    private final Map<String, String[]> supers = new HashMap<String, String[]>();

    public ClassWriterVisitor(RecompilerClassVisitor clazz, int compactConstantPoolThreshold) {
        super(clazz.getClassFile().getReader().getItemCount() < compactConstantPoolThreshold
                ? clazz.getClassFile().getReader() : null, flagsFor(clazz));
        this.clazz = clazz;
    }

    private static int flagsFor(RecompilerClassVisitor clazz) {
        return clazz.areFramesInvalid() && (clazz.version & 0xFFFF) >= Opcodes.V1_6 ? COMPUTE_FRAMES : COMPUTE_MAXS;
    }

    public byte[] write() {
        clazz.accept(this);
        return toByteArray();
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        List<String> chain1 = superChain(type1);
        List<String> chain2 = superChain(type2);
        if (chain1 != null && chain1.contains(type2)) {
            return type2;
        }
        if (chain2 != null && chain2.contains(type1)) {
            return type1;
        }
        if (chain1 != null && chain2 != null) {
            for (String type : chain2) {
                if (chain1.contains(type)) {
                    return type;
                }
            }
        }
        return OBJECT;
    }

    /** The type and its superclasses, or null for interfaces and unknown types. */
    private List<String> superChain(String type) {
        List<String> chain = new ArrayList<String>();
        for (String current = type; current != null; ) {
            String[] info = readSuper(current);
            if (info == null || info[1] != null) {
                return null;
            }
            chain.add(current);
            current = info[0];
        }
        return chain;
    }

    /** {superName, "interface" or null}; null if the class file cannot be found. */
    private String[] readSuper(String type) {
        if (type.equals(clazz.name)) {
            return new String[] { clazz.superName, (clazz.access & Opcodes.ACC_INTERFACE) != 0 ? "interface" : null };
        }
        if (supers.containsKey(type)) {
            return supers.get(type);
        }
        String[] info = null;
        ClassLoader loader = clazz.getLoader();
        String resource = type + ".class";
        try (InputStream in = loader != null ? loader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource)) {
            if (in != null) {
                ClassReader reader = new ClassReader(in);
                info = new String[] { reader.getSuperName(),
                        (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? "interface" : null };
            }
        } catch (IOException | RuntimeException unreadable) {
            info = null;
        }
        supers.put(type, info);
        return info;
    }
}
