package valvirel.core.trampolines;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/** Streams handed to XML parsers; the impl may replace them. */
public abstract class XmlParserTrampoline {
    private static final String F = "javax/xml/stream/XMLInputFactory";
    private static XmlParserTrampoline impl;

    protected XmlParserTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    @Hook("org/xml/sax/InputSource")
    public static Reader getCharacterStream(InputSource source) {
        XmlParserTrampoline i = impl;
        Reader reader = source.getCharacterStream();
        return i == null ? reader : (Reader) i.inputSource_getCharacterStream_impl(source, reader);
    }

    @Hook("org/xml/sax/InputSource")
    public static InputStream getByteStream(InputSource source) {
        XmlParserTrampoline i = impl;
        InputStream stream = source.getByteStream();
        return i == null ? stream : (InputStream) i.inputSource_getByteStream_impl(source, stream);
    }

    @Hook("javax/xml/transform/stream/StreamSource")
    public static Reader getReader(StreamSource source) {
        XmlParserTrampoline i = impl;
        Reader reader = source.getReader();
        return i == null ? reader : (Reader) i.streamSource_getReader_impl(source, reader);
    }

    @Hook(F)
    public static XMLStreamReader createXMLStreamReader(XMLInputFactory factory, InputStream stream)
            throws XMLStreamException {
        XmlParserTrampoline i = impl;
        return i == null ? factory.createXMLStreamReader(stream)
                : (XMLStreamReader) i.xmlInputFactory_createXMLStreamReader_inputStream_impl(factory, stream);
    }

    @Hook(F)
    public static XMLStreamReader createXMLStreamReader(XMLInputFactory factory, String systemId, InputStream stream)
            throws XMLStreamException {
        XmlParserTrampoline i = impl;
        return i == null ? factory.createXMLStreamReader(systemId, stream)
                : (XMLStreamReader) i.xmlInputFactory_createXMLStreamReader_inputStream_impl(factory, systemId, stream);
    }

    @Hook(F)
    public static XMLStreamReader createXMLStreamReader(XMLInputFactory factory, InputStream stream, String encoding)
            throws XMLStreamException {
        XmlParserTrampoline i = impl;
        return i == null ? factory.createXMLStreamReader(stream, encoding)
                : (XMLStreamReader) i.xmlInputFactory_createXMLStreamReader_inputStream_impl(factory, stream, encoding);
    }

    @Hook(F)
    public static XMLStreamReader createXMLStreamReader(XMLInputFactory factory, Reader reader)
            throws XMLStreamException {
        XmlParserTrampoline i = impl;
        return i == null ? factory.createXMLStreamReader(reader)
                : (XMLStreamReader) i.xmlInputFactory_createXMLStreamReader_reader_impl(factory, reader);
    }

    @Hook(F)
    public static XMLStreamReader createXMLStreamReader(XMLInputFactory factory, String systemId, Reader reader)
            throws XMLStreamException {
        XmlParserTrampoline i = impl;
        return i == null ? factory.createXMLStreamReader(systemId, reader)
                : (XMLStreamReader) i.xmlInputFactory_createXMLStreamReader_reader_impl(factory, systemId, reader);
    }

    protected abstract Object inputSource_getCharacterStream_impl(Object source, Object reader);

    protected abstract Object streamSource_getReader_impl(Object source, Object reader);

    protected abstract Object inputSource_getByteStream_impl(Object source, Object stream);

    protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object factory, Object inputStream);

    protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object factory, String systemId,
            Object inputStream);

    protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object factory, Object inputStream,
            String encoding);

    protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object factory, Object reader);

    protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object factory, String systemId,
            Object reader);

    protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object factory, Object reader,
            String encoding);
}
