/*
 * Lists the character-sequence classes the tainting code treats as tainted. The list always holds
 * String, StringBuilder and StringBuffer, and it also holds java.lang.AbstractStringBuilder when
 * the running JDK has that class. Each call builds and returns a new array.
 */
package valvirel.core.tainting;

import java.util.ArrayList;

/**
 * Keeps track of which classes "are tainted".
 */
public final class TaintClasses {

    static final Class<?> STRING_BUILDER_CLASS;
    static final Class<?> STRING_BUFFER_CLASS;
    static final Class<?> STRING_CLASS;

    static {
        STRING_BUILDER_CLASS = StringBuilder.class;
        STRING_BUFFER_CLASS = StringBuffer.class;
        STRING_CLASS = String.class;
    }

    public static Class<?>[] getTaintedCharSequenceClasses() {
        final ArrayList<Class<?>> sequences = new ArrayList<Class<?>>();
        sequences.add(STRING_CLASS);
        sequences.add(STRING_BUILDER_CLASS);
        sequences.add(STRING_BUFFER_CLASS);

        try {
            // The class is looked up by name through the bootstrap loader (null) without being
            // initialised. If the lookup fails, the returned array has just the three fixed
            // entries.
            sequences.add(Class.forName("java.lang.AbstractStringBuilder", false, null));
        } catch(ClassNotFoundException missing) {
            // the class may not exist on this JDK
        }

        return sequences.toArray(new Class<?>[0]);
    }
}
