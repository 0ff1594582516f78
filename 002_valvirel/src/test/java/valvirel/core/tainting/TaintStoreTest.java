package valvirel.core.tainting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;

import valvirel.core.logging.VMLog;
import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

class TaintStoreTest {

    static final TaintData[] DATA = { new TaintData(TaintSource.DATABASE, TaintDescription.UNAVAILABLE_REQUEST_DESCRIPTION) };

    @BeforeAll
    static void log() {
        VMLog.configureInstance(null, 0, null);
    }

    @Test
    void noMetadataStoreKeepsIndexAcrossGrowthAndRealHash() {
        NoMetadataTaintStore store = new NoMetadataByteFieldTaintStore();
        StringBuilder builder = new StringBuilder(2).append("ab");
        store.setTaintData(builder, DATA);
        new ByteEnsureCapacityCaller(StringInternals.STRING_BUILDER_VALUE_OFFSET, StringInternals.STRING_BUILDER_COUNT_OFFSET,
                StringInternals.STRING_BUILDER_CODER_OFFSET).ensureCapacity("0123456789", builder);
        assertSame(DATA, store.getTaintData(builder.append("0123456789")));
        assertEquals("ab0123456789", builder.toString());

        String string = new String("x");
        int hash = string.hashCode();
        store.setTaintData(string, DATA, true);
        assertSame(DATA, store.getTaintData(string));
        assertEquals(hash, store.hashCode(string, UnsafeUtils.getInt(string, StringInternals.STRING_HASH_OFFSET)));
        store.setTaintData(string, null, true);
        assertFalse(store.isTainted(string));
        assertEquals(hash, UnsafeUtils.getInt(string, StringInternals.STRING_HASH_OFFSET));
    }

    @Test
    void patchedStringHashCodeNeverUsesTheHashField() throws Exception {
        byte[] patched = new TaintTrampolineImpl().transform(null, "java/lang/String", null, null,
                String.class.getResourceAsStream("String.class").readAllBytes());
        ClassNode string = new ClassNode();
        new ClassReader(patched).accept(string, 0);
        for (MethodNode method : string.methods) {
            if (method.name.equals("hashCode")) {
                for (AbstractInsnNode insn : method.instructions) {
                    assertFalse(insn instanceof FieldInsnNode && ((FieldInsnNode) insn).name.equals("hash"));
                }
            }
        }
    }
}
