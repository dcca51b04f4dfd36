/*
 * Finds an XML document with a given root element name in a byte buffer that may hold only partial
 * data, parses it into a DOM Document, and turns Documents or Elements back into XML text.
 * tryLoadDocument decodes the buffer as UTF-8 and finds the first start tag and the following end
 * tag by plain text search. It parses only the text between them and moves the caller's startIndex
 * past the consumed bytes, so repeated calls on a growing buffer read one document after another.
 * Each instance creates one DocumentBuilder and reuses it for every parse, and DocumentBuilder is
 * not thread-safe, so one instance should not parse on several threads at once.
 */
package com.nornevo.tracealyzer.communication;

import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.Ref;
import com.nornevo.tracealyzer.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class XmlHelper {
	private final DocumentBuilder builder;
	/**
	 * startTagStart is "<name" without the closing bracket, so a start tag that has attributes
	 * still matches; endTag is the full "</name>".
	 */
	private final String startTagStart, endTag;
	
	public enum Result {
		SUCCESS,
		INCOMPLETE,
		FAILURE
	}
	
	public XmlHelper(String documentElementName) throws ParserConfigurationException {
		if (StringUtils.isNullOrEmpty(documentElementName))
			throw new IllegalArgumentException("documentElementName");
		
		// Received documents are untrusted: no DTDs or external entities
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		builder = factory.newDocumentBuilder();

		// Whitespace around the name is dropped before the tags are built; e.g. " Msg " gives
		// "<Msg" and "</Msg>".
		documentElementName = documentElementName.trim();
		startTagStart = String.format("<%s", documentElementName);
		endTag = String.format("</%s>", documentElementName);
	}
	
	public Result tryLoadDocument(byte[] bytes, Ref<Integer> startIndex, int length, Ref<Document> doc) {
		if (bytes == null)
			throw new IllegalArgumentException("bytes");
		
		if (startIndex == null || startIndex.value == null)
			throw new IllegalArgumentException("startIndex");
		
		if (doc == null)
			throw new IllegalArgumentException("doc");
		
		// Cleared first, so every return other than SUCCESS leaves doc.value null.
		doc.value = null;
		
		// A startIndex past either bound means there is no unread data, which is reported as
		// INCOMPLETE rather than thrown.
		if (startIndex.value > length || startIndex.value > bytes.length)
			return Result.INCOMPLETE;
		
		
		String data;
		try {
			// Decodes the bytes from startIndex up to the end index length. A range past the array
			// end throws and is reported as INCOMPLETE.
			data = new String(bytes, startIndex.value, length - startIndex.value, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			return Result.INCOMPLETE;
		}
		
		// A buffer without the start tag gives FAILURE, not INCOMPLETE, and startIndex stays where
		// it was.
		int startTagIndex = data.indexOf(startTagStart);
		if (startTagIndex < 0)
			return Result.FAILURE;
		// Turns the start tag's character offset into a byte count by re-encoding the skipped
		// prefix; e.g. the prefix "ä " is 2 characters but 3 bytes, so startIndex must move by 3.
		int ignoredLength = data.substring(0, startTagIndex).getBytes(StandardCharsets.UTF_8).length;
		
		// The search begins at the start tag, so an end tag that appears earlier in the buffer is
		// ignored.
		int endTagIndex = data.indexOf(endTag, startTagIndex);
		if (endTagIndex < 0) {
			startIndex.value += ignoredLength; // We have donwloaded the start tag, but not the end tag yet
			return Result.INCOMPLETE;
		}
		endTagIndex += endTag.length();
		// Counts bytes from the buffer start through the end tag, so startIndex lands on the first
		// byte after this document; e.g. a 20-byte document after a 3-byte prefix advances
		// startIndex by 23.
		int parsedBytesLength = data.substring(0, endTagIndex).getBytes(StandardCharsets.UTF_8).length;
		
		String xmlString = data.substring(startTagIndex, endTagIndex);
		if (StringUtils.isNullOrEmpty(xmlString))
			return Result.FAILURE;
		
		try {
			// A parse or normalization error leaves startIndex unchanged and returns FAILURE, so a
			// caller that retries from startIndex meets the same bytes again.
			doc.value = createDocument(xmlString);
			doc.value.normalizeDocument();
			startIndex.value += parsedBytesLength;
			return Result.SUCCESS;
		} catch (Exception ex) {
			Debug.println(this, "tryLoadDocument", ex);
			doc.value = null;
			return Result.FAILURE;
		}
	}
	
	/**
	 * Serializes the root element through the Element overload; a null doc throws
	 * NullPointerException.
	 */
	public static String toString(Document doc) throws TransformerFactoryConfigurationError,
			TransformerException {
		return toString(doc.getDocumentElement());
	}

	public static String toString(Element element) throws TransformerFactoryConfigurationError,
			TransformerException {
		// A new Transformer is built on each call, so concurrent callers of this static method
		// never share one.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		// The output has no XML declaration and no added indentation, so the text starts directly
		// with the element's own start tag, which is the form tryLoadDocument searches for.
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(element); 
		transformer.transform(source, result);
		String xmlString = result.getWriter().toString();
		
		if (Debug.logXml())
			Debug.println(XmlHelper.class, "toString", "Xml contents:" + System.lineSeparator() + xmlString);
		
		return xmlString;
	}

	/**
	 * Returns null both when no element matches and when several do, so callers cannot tell the
	 * two cases apart; the search covers the whole document at any depth.
	 */
	public static Element getSingleElement(Document doc, String name) {
		NodeList list = doc.getElementsByTagName(name);
		if (list.getLength() != 1)
			return null;
		return (Element)list.item(0);
	}

	private Document createDocument(String xmlText) throws ParserConfigurationException, SAXException, IOException {
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xmlText));
		// The parser reads from a character stream, so the text was already decoded as UTF-8 in
		// tryLoadDocument.
		Document doc = builder.parse(is);
		if (Debug.logXml())
			Debug.println(XmlHelper.class, "createDocument", "Xml contents:" + System.lineSeparator() + xmlText);
		return doc; 
	}
}
