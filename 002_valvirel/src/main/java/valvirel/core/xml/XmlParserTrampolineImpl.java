/*
 * Wraps character and byte streams that reach XML parsing entry points in secure proxies built on
 * a shared DeserialBackend, but only while that backend reports external XML as enabled. The
 * getter hooks for InputSource and StreamSource return either the proxy's getImpl() result or the
 * original object. The XMLInputFactory hooks first swap in the wrapped stream, then forward the
 * call through XMLParserAccess. Every hook applies the same wrap decision through
 * shouldUseSecureProxy.
 */
package valvirel.core.xml;

import valvirel.core.access.XMLParserAccess;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.security.io.SecureInputStreamProxy;
import valvirel.core.security.io.SecureReaderProxy;
import valvirel.core.trampolines.XmlParserTrampoline;

public class XmlParserTrampolineImpl extends XmlParserTrampoline {
    /**
     * One backend is passed into every proxy this instance creates, and it is asked again on each
     * hook call whether wrapping applies.
     */
    private final DeserialBackend deserialBackend;

    public XmlParserTrampolineImpl(DeserialBackend deserialBackend) {
        this.deserialBackend = deserialBackend;
    }

    @Override
    protected Object inputSource_getCharacterStream_impl(Object source, Object reader) {
        // When no wrapping applies, the reader goes back unchanged, so a null reader stays null.
        if (shouldUseSecureProxy(reader)) {
            return new SecureReaderProxy(reader, deserialBackend).getImpl();
        }
        return reader;
    }

    @Override
    protected Object streamSource_getReader_impl(Object source, Object reader) {
        if (shouldUseSecureProxy(reader)) {
            return new SecureReaderProxy(reader, deserialBackend).getImpl();
        }
        return reader;
    }

    @Override
    protected Object inputSource_getByteStream_impl(Object source, Object stream) {
        // Byte streams get SecureInputStreamProxy rather than SecureReaderProxy; the same wrap
        // decision applies to both kinds.
        if (shouldUseSecureProxy(stream)) {
            return new SecureInputStreamProxy(stream, deserialBackend).getImpl();
        }
        return stream;
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object factory, Object inputStream) {
        // The parameter is reassigned so that the forwarded factory call receives the wrapped
        // stream. The overloads below repeat this for the systemId and encoding variants and for
        // readers.
        if(shouldUseSecureProxy(inputStream)) {
            inputStream = new SecureInputStreamProxy(inputStream, deserialBackend).getImpl();
        }
        // XMLParserAccess.get() is looked up on every call, and its result is returned as is.
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(factory, inputStream);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object factory, String systemId, Object inputStream) {
        if(shouldUseSecureProxy(inputStream)) {
            inputStream = new SecureInputStreamProxy(inputStream, deserialBackend).getImpl();
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(factory, systemId, inputStream);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object factory, Object inputStream, String encoding) {
        if(shouldUseSecureProxy(inputStream)) {
            inputStream = new SecureInputStreamProxy(inputStream, deserialBackend).getImpl();
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(factory, inputStream, encoding);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object factory, Object reader) {
        if(shouldUseSecureProxy(reader)) {
            reader = new SecureReaderProxy(reader, deserialBackend).getImpl();
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(factory, reader);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object factory, String systemId, Object reader) {
        if(shouldUseSecureProxy(reader)) {
            reader = new SecureReaderProxy(reader, deserialBackend).getImpl();
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(factory, systemId, reader);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object factory, Object reader, String encoding) {
        if(shouldUseSecureProxy(reader)) {
            reader = new SecureReaderProxy(reader, deserialBackend).getImpl();
        }
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(factory, reader, encoding);
    }

    /**
     * Both conditions must hold. With external XML disabled, even a raw stream is passed through.
     * With it enabled, a stream that is already a SecureReaderProxy yields false and keeps its
     * single wrapper.
     */
    private boolean shouldUseSecureProxy(Object obj) {
        return deserialBackend.isExternalXmlEnabled() && !isNullOrIsSecureProxyClass(obj);
    }

    // Skips null values and streams that are already wrapped, so proxies are never nested.
    private static boolean isNullOrIsSecureProxyClass(Object obj) {
        return obj == null || SecureInputStreamProxy.isInstanceOfSecureInputStreamProxy(obj) || SecureReaderProxy.isInstanceOfSecureReaderProxy(obj);
    }
}
