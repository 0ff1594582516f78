package valvirel.core.security.check;

import renlera.api.marshal.ArmrMarshal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.security.xml.DTD;
import valvirel.core.security.xml.Entity;
import valvirel.core.security.xml.Externable;
import valvirel.core.security.xml.Reference;
import valvirel.core.security.xml.XML;
import valvirel.core.utils.ByteUtils;

/**
 * Buffers stream content until it can tell whether the data is XML with a DOCTYPE. Non-XML or
 * DOCTYPE-free XML stops buffering. Otherwise the DTD is checked once both brackets appear, and
 * again at end of stream.
 */
public class ExternalXmlEntityIOCheck extends IOCheck {
	
	/**
	 * Plain ASCII tokens, matched byte-wise against the buffered content.
	 */
	private static final byte[] OPEN_XML_DOCTYPE = "<!DOCTYPE".getBytes();
	private static final byte[] OPEN_DTD_SCHEMA = "[".getBytes();
	private static final byte[] CLOSE_DTD_SCHEMA = "]".getBytes();
	private static final byte[] OPEN_XML_DECLARATION = "<?xml".getBytes();
	private static final byte[] OPEN_MARKUP_DECLARATION = "<!".getBytes();
	private static final byte[] CLOSE_XML_DECLARATION = "?>".getBytes();
	private static final byte[] CLOSE_XML_COMMENT = "-->".getBytes();
	private static final byte[] OPEN_TAG = "<".getBytes();
	private static final byte[] CLOSE_TAG = ">".getBytes();

	private final ByteArrayOutputStream xmlContentBuffer = new ByteArrayOutputStream();
	private XMLType xmlType = XMLType.UNDETERMINED;
	/**
	 * Position of "<!DOCTYPE" in the buffer. The bracket searches start from here, so brackets
	 * before it are ignored.
	 */
	private int openDOCTYPEIdx = 0;
	private final DeserialBackend deserialBackend;

	public ExternalXmlEntityIOCheck(DeserialBackend deserialBackend) {
		this.deserialBackend = deserialBackend;
	}

	@Override
	public void performSecurityCheck() throws IOException {
		MarshalRuleStorage ruleStorage = deserialBackend.getMarshalStorage();
		// Without rule storage or an XXE configuration, nothing is parsed or logged.
		if (ruleStorage == null) return;

		if (!ruleStorage.hasXXEConfiguration()) return; // do nothing if there is no XXE configuration

		// Parses everything buffered so far, not just the latest chunk.
		XML xml = XML.create(xmlContentBuffer.toString());

		/*
		 * Figure out if the DTD is using any external references, and then apply the matching rule.
		 */
		DTD dtd = xml.getDTD();
		// Checks the DTD's own external source before the per-entity checks.
		checkExternalUri(ruleStorage, xml, dtd);

		// Every check logs a match. The first rule set to protect throws, which skips the
		// remaining checks.
		for (Entity entity : dtd.getEntities()) {
			/*
			 * Figure out if there is any circular references within the entity, and then apply the matching rule
			 */
			checkCircularReference(ruleStorage, dtd, xml, entity);

			/*
			 * Figure out if the entity is using any external references, and then apply the matching rule.
			 */
			checkExternalUri(ruleStorage, xml, entity);

			/*
			 * Check how many references the entity alone has. Billion laughs attack
			 */
			checkEntityReferenceLimit(ruleStorage, entity.getReferences().size(), xml, entity);

			/*
			 * Check the "total entity referencing": How many recursive references does the entity have? The
			 * more references the higher risk of triggering a XXE and XEE during parsing.
			 */
			checkEntityReferenceLimit(ruleStorage, dtd.getActualEntityReferenceCount(entity), xml, entity);

			/*
			 * Check the "expanded entity referencing": How big does the entity really expand to? This is a good
			 * indication how much CPU, memory or storage is required to parse the entity
			 */
			checkEntityReferenceExpansionLimit(ruleStorage, dtd.getActualEntityStringLength(entity), xml, entity);
		}

		/*
		 * Check how many references the body alone has. Billion laughs attack
		 */
		checkBodyReferenceLimit(ruleStorage, xml.getBody().getReferences().size(), xml);

		/*
		 * Check the count of each body reference.
		 */
		for (Reference bodyRef : xml.getBody().getReferences()) {
			// Each body reference's own count is checked against the same reference-count rule as
			// the total.
			checkBodyReferenceLimit(ruleStorage, bodyRef.getCount(), xml);
		}
	}

	private static void checkExternalUri(MarshalRuleStorage ruleStorage, XML xml, Externable externable) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForExternable(externable);
		if (xxeRule == null) return;

		logAndProtect(
			ruleStorage,
			xxeRule,
			Messages.Xxe.xmlIsUsingExternalSource(externable.getSource().getFullSource()),
			xml
		);
	}

	private static void checkCircularReference(MarshalRuleStorage ruleStorage, DTD dtd, XML xml, Entity entity) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForCircularEntity(dtd, entity);
		if (xxeRule == null) return;

		logAndProtect(
			ruleStorage,
			xxeRule,
			Messages.Xxe.xmlHasCircularReference(entity.getName()),
			xml
		);
	}

	private static void checkEntityReferenceLimit(MarshalRuleStorage ruleStorage, long entityRefCount, XML xml, Entity entity) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForRefCount(entityRefCount);
		if (xxeRule == null) return;

		String ruleRefLimit = MarshalRuleStorage.getConfiguredRefLimitMessage(xxeRule);
		logAndProtect(
			ruleStorage,
			xxeRule,
			Messages.Xxe.referenceLimit(entity.getName(), entityRefCount, ruleRefLimit),
			xml
		);
	}

	private static void checkEntityReferenceExpansionLimit(MarshalRuleStorage ruleStorage, long stringLenght, XML xml, Entity entity) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForExpansionLength(stringLenght);
		if (xxeRule == null) return;

		String ruleExpansionLimit = MarshalRuleStorage.getConfiguredRefExpansionLimitMessage(xxeRule);
		logAndProtect(
			ruleStorage,
			xxeRule,
			Messages.Xxe.referenceExpansionLimit(entity.getName(), stringLenght, ruleExpansionLimit),
			xml
		);
	}

	private static void checkBodyReferenceLimit(MarshalRuleStorage ruleStorage, long bodyRefCount, XML xml) throws IOException {
		ArmrMarshal xxeRule = ruleStorage.getXXERuleForRefCount(bodyRefCount);
		if (xxeRule == null) return;

		String ruleRefLimit = MarshalRuleStorage.getConfiguredRefLimitMessage(xxeRule);
		logAndProtect(
			ruleStorage,
			xxeRule,
			Messages.Xxe.bodyReferenceLimit(bodyRefCount, ruleRefLimit),
			xml
		);
	}

	/**
	 * Always logs the matching rule. The read is aborted with the reason only when the rule is set
	 * to protect.
	 */
	private static void logAndProtect(MarshalRuleStorage ruleStorage, ArmrMarshal xxeRule, String reason, XML xml) throws IOException {
		ruleStorage.log(xxeRule, reason, xml.toString());

		if (ArmrRuleReader.isProtect(xxeRule)) {
			throw new IOException(reason);
		}
	}

	@Override
	public void check(int byteRead) throws IOException {
		// Once classified as NOT_XML or SAFE, all later input is ignored. The type is never reset
		// for this stream.
		if (notXmlOrSafe(xmlType)) return;

		if (hasStreamEnded(byteRead)) {
			// End of the read so perform the XML security check
			performSecurityCheck();
			return;
		}

		xmlContentBuffer.write(byteRead);

		// intermediate parsing
		checkXmlContentBuffer();
	}

	/**
	 * These variants are not inspected, so data read through them is neither buffered nor checked.
	 */
	@Override
	public void check(int numBytesRead, char[] cbuf) throws IOException {
	}

	@Override
	public void check(int numBytesRead, CharBuffer target) throws IOException {
	}

	@Override
	public void check(int numBytesRead, char[] cbuf, int off, int len) throws IOException {
		if (notXmlOrSafe(xmlType)) return;

		if (hasStreamEnded(numBytesRead)) {
			// End of the read so perform the XML security check
			performSecurityCheck();
			return;
		}

		// cannot write char array directly to byte array, use String first
		xmlContentBuffer.write(new String(cbuf, off, numBytesRead).getBytes());

		// intermediate parsing
		checkXmlContentBuffer();
	}

	@Override
	public void checkLine(String line) throws IOException {
		if (notXmlOrSafe(xmlType)) return;

		if (hasStreamEnded(line)) {
			// End of the read so perform the XML security check
			performSecurityCheck();
			return;
		}

		// The line is appended with no separator added.
		xmlContentBuffer.write(line.getBytes());

		// intermediate parsing
		checkXmlContentBuffer();
	}

	@Override
	public void checkLines(Object lines) throws IOException {
	}

	@Override
	public void check(int numBytesRead, byte[] b) throws IOException {
	}

	@Override
	public void check(int numBytesRead, byte[] b, int off, int len) throws IOException {
		if (notXmlOrSafe(xmlType)) return;

		if (hasStreamEnded(numBytesRead)) {
			// End of the read so perform the XML security check
			performSecurityCheck();
			return;
		}
		// Appends only the numBytesRead bytes starting at off.
		xmlContentBuffer.write(b, off, numBytesRead);

		// intermediate parsing
		checkXmlContentBuffer();
	}

	@Override
	public void checkLine(int numBytesRead, byte[] b, int off, int len) throws IOException {
		if (notXmlOrSafe(xmlType))  return;

		if (hasStreamEnded(numBytesRead)) {
			// End of the read so perform the XML security check
			performSecurityCheck();
			return;
		}

		xmlContentBuffer.write(b, off, numBytesRead);

		// intermediate parsing
		checkXmlContentBuffer();
	}

	/**
	 * While the type is undetermined, detection reruns over the whole buffer on each chunk. Once
	 * UNSAFE, the check runs on every chunk where both brackets are present after the DOCTYPE.
	 */
	private void checkXmlContentBuffer() throws IOException {
		byte[] xmlContent = null;
		if (XMLType.UNDETERMINED.equals(xmlType)) {
			xmlContent = xmlContentBuffer.toByteArray();
			xmlType = detectXmlType(xmlContent);
		}

		if (XMLType.UNSAFE.equals(xmlType)) {
			if (xmlContent == null) {
				xmlContent = xmlContentBuffer.toByteArray();
			}

			if (hasOpeningDTDSchema(xmlContent, openDOCTYPEIdx) && hasClosingDTDSchema(xmlContent, openDOCTYPEIdx)) {
				performSecurityCheck();
			}
		}
	}

	enum XMLType {
		UNDETERMINED,
		NOT_XML,
		SAFE,
		UNSAFE,
	}

	private static boolean notXmlOrSafe(XMLType xmlType) {
		return XMLType.NOT_XML.equals(xmlType) || XMLType.SAFE.equals(xmlType);
	}

	/*
	 * The purpose of this method is to detect the XML type based on the data in "buf". The possible XML types are:
	 *
	 *     - UNDETERMINED: The XML type could not be determined based on the data in "buf", so more data is needed
	 *     - SAFE:         The XML will not cause a XXE or XEE based on the data in "buf", return immediately
	 *     - UNSAFE:       The XML could cause a XXE or XEE based on the data in "buf", as soon as we get a complete
	 *                     DOCTYPE schema the XML security check will be performed
	 *     - NOT_XML:      The data in "buf" does not indicate a XML body. no need to buffer the data nor do the XML
	 *                     security check
	 */
	XMLType detectXmlType(byte[] buf) {
		// Whitespace alone gives no evidence either way, so wait for more data.
		if (ByteUtils.isWhitespace(buf)) return XMLType.UNDETERMINED;

		// The buffer must begin with "<!DOCTYPE", "<?xml" or "<". Anything else ends inspection.
		if (!startsWithValidOpeningXmlToken(buf)) return XMLType.NOT_XML;

		final int doctypeIdx;
		// A DOCTYPE anywhere in the buffer is enough for UNSAFE, and its position is remembered
		// for the bracket search.
		if ((doctypeIdx = ByteUtils.indexOf(buf, OPEN_XML_DOCTYPE)) > -1) {
			openDOCTYPEIdx = doctypeIdx;
			return XMLType.UNSAFE;
		}

		if (ByteUtils.contains(buf, OPEN_XML_DECLARATION)) {
			return detectFromOpeningXmlDeclaration(buf);
		}

		// Once a comment close is seen, the type is left open because a DOCTYPE may still follow.
		if (ByteUtils.lastIndexOf(buf, CLOSE_XML_COMMENT) > -1) return XMLType.UNDETERMINED; // complex xml comment structure

		// A closed tag seen before any DOCTYPE, for example "<root>", marks the content SAFE.
		if (ByteUtils.lastIndexOf(buf, CLOSE_TAG) > -1) return XMLType.SAFE;

		return XMLType.UNDETERMINED;
	}

	private XMLType detectFromOpeningXmlDeclaration(byte[] buf) {
		int closeXmlDecIdx;
		// Uses the last "?>" so the search resumes after the final declaration close.
		if ((closeXmlDecIdx = ByteUtils.lastIndexOf(buf, CLOSE_XML_DECLARATION)) > -1) {
			// skip over the entire closing XML declaration
			closeXmlDecIdx += CLOSE_XML_DECLARATION.length;
			final int nonWSIdx;
			if ((nonWSIdx = ByteUtils.nextNonWhitespaceIndex(buf, closeXmlDecIdx)) > -1) {
				final int remaining = buf.length - nonWSIdx;
				// Waits until more bytes than "<!DOCTYPE" holds follow the declaration, so a
				// DOCTYPE there is fully present.
				if (remaining > OPEN_XML_DOCTYPE.length) {
					// "<!" may begin a DOCTYPE or a comment, so it is not yet decidable.
					if (ByteUtils.contains(buf, OPEN_MARKUP_DECLARATION, nonWSIdx)) return XMLType.UNDETERMINED;

					return ByteUtils.contains(buf, OPEN_TAG, nonWSIdx) ? XMLType.SAFE : XMLType.UNDETERMINED;
				}
			}
		}
		// buffer is still too small to determine the type
		return XMLType.UNDETERMINED;
	}

	private static boolean startsWithValidOpeningXmlToken(byte[] buf) {
		return ByteUtils.startsWith(buf, OPEN_XML_DOCTYPE) || ByteUtils.startsWith(buf, OPEN_XML_DECLARATION)
				|| ByteUtils.startsWith(buf, OPEN_TAG);
	}

	private static boolean hasOpeningDTDSchema(byte[] buf, int from) {
		return ByteUtils.contains(buf, OPEN_DTD_SCHEMA, from);
	}

	private static boolean hasClosingDTDSchema(byte[] buf, int from) {
		return ByteUtils.contains(buf, CLOSE_DTD_SCHEMA, from);
	}
}
