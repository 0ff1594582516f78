package valvirel.core.utils;

import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;

public final class DescriptorVerifier
{
    private DescriptorVerifier()
    {
    }

    // reports a symbol that is not "pkg/Cls.name(desc)" with a well-formed JVM method descriptor
    public static void testMethodDescriptor(BuiltInSelfTest bist, String symbol)
    {
        if (!bist.isEnabled())
        {
            return;
        }
        int dot = symbol.indexOf('.');
        int paren = symbol.indexOf('(');
        String desc = paren < 0 ? "" : symbol.substring(paren);
        boolean valid = dot > 0 && paren > dot + 1 && desc.indexOf('.') < 0;
        if (valid)
        {
            try
            {
                valid = Type.getMethodDescriptor(Type.getReturnType(desc), Type.getArgumentTypes(desc)).equals(desc);
            }
            catch (RuntimeException malformed)
            {
                valid = false;
            }
        }
        if (!valid)
        {
            bist.fail("Invalid method symbol: " + symbol);
        }
    }
}
