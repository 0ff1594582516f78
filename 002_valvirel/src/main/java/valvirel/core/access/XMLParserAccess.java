package valvirel.core.access;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import valvirel.core.utils.UnsafeUtils;

/**
 * XMLInputFactory.createXMLStreamReader; an XMLStreamException is rethrown unchanged
 */
public class XMLParserAccess
{
    private static XMLParserAccess instance;

    public static XMLParserAccess get()
    {
        return instance;
    }

    public static void install(XMLParserAccess impl)
    {
        instance = Access.install(instance, impl);
    }

    public Object xmlInputFactory_createXMLStreamReader_inputStream(Object factory, Object inputStream)
    {
        return xmlInputFactory_createXMLStreamReader_inputStream(factory, inputStream, null);
    }

    public Object xmlInputFactory_createXMLStreamReader_inputStream(Object factory, String systemId, Object inputStream)
    {
        try
        {
            return ((XMLInputFactory) factory).createXMLStreamReader(systemId, (InputStream) inputStream);
        }
        catch (XMLStreamException failed)
        {
            throw UnsafeUtils.throwException(failed);
        }
    }

    public Object xmlInputFactory_createXMLStreamReader_inputStream(Object factory, Object inputStream, String encoding)
    {
        try
        {
            return encoding == null ? ((XMLInputFactory) factory).createXMLStreamReader((InputStream) inputStream)
                    : ((XMLInputFactory) factory).createXMLStreamReader((InputStream) inputStream, encoding);
        }
        catch (XMLStreamException failed)
        {
            throw UnsafeUtils.throwException(failed);
        }
    }

    public Object xmlInputFactory_createXMLStreamReader_reader(Object factory, Object reader)
    {
        try
        {
            return ((XMLInputFactory) factory).createXMLStreamReader((Reader) reader);
        }
        catch (XMLStreamException failed)
        {
            throw UnsafeUtils.throwException(failed);
        }
    }

    public Object xmlInputFactory_createXMLStreamReader_reader(Object factory, String systemId, Object reader)
    {
        try
        {
            return ((XMLInputFactory) factory).createXMLStreamReader(systemId, (Reader) reader);
        }
        catch (XMLStreamException failed)
        {
            throw UnsafeUtils.throwException(failed);
        }
    }

    // a Reader is already decoded: the encoding has nothing to apply to
    public Object xmlInputFactory_createXMLStreamReader_reader(Object factory, Object reader, String encoding)
    {
        return xmlInputFactory_createXMLStreamReader_reader(factory, reader);
    }
}
