package valvirel.core.access;

import java.io.IOException;

import valvirel.core.utils.MegamorphicMethod;

/**
 * com.evermind.server.http.JspCommonExtraWriter, implemented by OC4J's JSP writers
 */
public class JspCommonExtraWriterAccess
{
    private static final MegamorphicMethod<Void> WRITE_BYTES = new MegamorphicMethod<>("com/evermind/server/http/JspCommonExtraWriter.write([B)V");

    private static JspCommonExtraWriterAccess instance;

    public static JspCommonExtraWriterAccess get()
    {
        return instance;
    }

    public static void install(JspCommonExtraWriterAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public void write(Object writer, byte[] bytes) throws IOException
    {
        WRITE_BYTES.invoke(writer, bytes);
    }
}
