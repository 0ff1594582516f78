package valvirel.core.access;

import java.io.IOException;

import valvirel.core.utils.MegamorphicMethod;

/**
 * weblogic.servlet.jsp.ByteWriter, implemented by WebLogic's JSP writers
 */
public class ByteWriterAccess
{
    private static final MegamorphicMethod<Void> WRITE_BYTES = new MegamorphicMethod<>("weblogic/servlet/jsp/ByteWriter.write([BLjava/lang/String;)V");
    private static final MegamorphicMethod<Void> WRITE_BUFFER = new MegamorphicMethod<>("weblogic/servlet/jsp/ByteWriter.write(Ljava/nio/ByteBuffer;Ljava/lang/String;)V");
    private static final MegamorphicMethod<Void> SET_INIT_CHARACTER_ENCODING = new MegamorphicMethod<>("weblogic/servlet/jsp/ByteWriter.setInitCharacterEncoding(Ljava/lang/String;Z)V");

    private static ByteWriterAccess instance;

    public static ByteWriterAccess get()
    {
        return instance;
    }

    public static void install(ByteWriterAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public void write(Object writer, byte[] bytes, String string) throws IOException
    {
        WRITE_BYTES.invoke(writer, bytes, string);
    }

    public void write(Object writer, Object byteBuffer, String string) throws IOException
    {
        WRITE_BUFFER.invoke(writer, byteBuffer, string);
    }

    public void setInitCharacterEncoding(Object writer, String encoding, boolean isDefault)
    {
        SET_INIT_CHARACTER_ENCODING.invoke(writer, encoding, isDefault);
    }
}
