package com.nornevo.tracealyzer.communication;

import com.nornevo.tracealyzer.util.ByteHelper;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.Ref;
import com.nornevo.tracealyzer.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The base class for all messages used in the message system of the Tracealyzer Communication Interface.
 */
public abstract class MessageBase {
    // XML elements and attributes
    private static final String MESSAGE_ELEMENT = "message";
    /**
     * Attribute holding the type string; unmarshaling chooses the concrete subclass by it, so both
     * ends must use the same strings.
     */
    private static final String MESSAGE_TYPE_ATTRIBUTE = "type";

    // XML message types
    static final String MESSAGE_TYPE_TEST_REQUEST = "MT_TEST_REQ";
    /**
     * Each type string needs a branch in unmarshalMessage; a type without one is reported as
     * BadHeader.
     */
    static final String MESSAGE_TYPE_TEST_RESPONSE = "MT_TEST_RESP";
    static final String MESSAGE_TYPE_PING = "MT_PING";
    static final String MESSAGE_TYPE_INFO_REQUEST = "MT_INFO_REQ";
    static final String MESSAGE_TYPE_INFO_RESPONSE = "MT_INFO_RESP";
    static final String MESSAGE_TYPE_FOCUS = "MT_FOCUS";
    static final String MESSAGE_TYPE_TRACE_FILE_REQUEST = "MT_TRACE_FILE_REQ";
    static final String MESSAGE_TYPE_TRACE_FILE_RESPONSE = "MT_TRACE_FILE_RESP";
    static final String MESSAGE_TYPE_MEMORY_REQUEST = "MT_MEM_REQ";
    static final String MESSAGE_TYPE_MEMORY_RESPONSE = "MT_MEM_RESP";
    static final String MESSAGE_TYPE_EXPRESSION_REQUEST = "MT_EXPR_REQ";
    static final String MESSAGE_TYPE_EXPRESSION_RESPONSE = "MT_EXPR_RESP";

    // Used for caching for XML loading.
    private static XmlHelper helper;

    static {
        // One helper shared by every load; if parser setup fails, only the error is logged and
        // helper stays null.
        try {
            helper = new XmlHelper(MESSAGE_ELEMENT);
        } catch (ParserConfigurationException e) {
            Debug.println(MessageBase.class, "static", e);
        }
    }

    // Type of the message
    private final String messageType;

    // Packaged values
    private final Map<String, String> values;

    /**
     * Gets the type of the message.
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * Creates a new message object and sets the message type that is used in marshaling (i.e., the conversion from object to string).
     * 
     * @param messageType
     *            The type of the message.
     */
    protected MessageBase(final String messageType) throws ParserConfigurationException {
        this.messageType = messageType;
        // Hashtable rejects null keys and values, so every setter must get non-null input.
        values = new Hashtable<String, String>();
    }

    /**
     * Gets a Boolean value using the specified key, or falls back to the default value if an error occurs.
     * 
     * @param key
     *            The name of the value.
     * @param defaultValue
     *            The default value.
     * @return The Boolean value.
     */
    protected Boolean getBool(final String key, final Boolean defaultValue) {
        // parseBoolean does not throw: any text other than "true", ignoring case, gives false
        // rather than the default.
        final Ref<String> value = new Ref<String>();

        if (tryGetString(key, value)) {
            try {
                return Boolean.parseBoolean(value.value);
            } catch (final Exception ex) {
                // Failed to get the value. Continue below...
            }
        }

        return defaultValue;
    }

    /**
     * Gets a byte value using the specified key, or falls back to the default value if an error occurs.
     * 
     * @param key
     *            The name of the value.
     * @param defaultValue
     *            The default value.
     * @return The byte value.
     */
    protected Byte getByte(final String key, final Byte defaultValue) {
        final Ref<String> value = new Ref<String>();

        if (tryGetString(key, value)) {
            try {
                // Parsed as a short, then masked, so signed and unsigned text both fit: "200"
                // gives -56, "-1" gives -1 and "300" gives 44. Text outside short range gives the
                // default.
                return (byte) (0xFF & Short.parseShort(value.value));
            } catch (final Exception ex) {
                // Failed to get the value. Continue below...
            }
        }

        return defaultValue;
    }

    /**
     * Gets a short value using the specified key, or falls back to the default value if an error occurs.
     * 
     * @param key
     *            The name of the value.
     * @param defaultValue
     *            The default value.
     * @return The short value.
     */
    protected Short getShort(final String key, final Short defaultValue) {
        final Ref<String> value = new Ref<String>();

        if (tryGetString(key, value)) {
            try {
                return Short.parseShort(value.value);
            } catch (final Exception ex) {
                // Failed to get the value. Continue below...
            }
        }

        return defaultValue;
    }

    /**
     * Gets an integer value using the specified key, or falls back to the default value if an error occurs.
     * 
     * @param key
     *            The name of the value.
     * @param defaultValue
     *            The default value.
     * @return The integer value.
     */
    protected Integer getInt(final String key, final Integer defaultValue) {
        final Ref<String> value = new Ref<String>();

        // Present but non-numeric or out-of-range text also gives the default, so a null default
        // is the only way to tell it from a valid value.
        if (tryGetString(key, value)) {
            try {
                return Integer.parseInt(value.value);
            } catch (final Exception ex) {
                // Failed to get the value. Continue below...
            }
        }

        return defaultValue;
    }

    /**
     * Gets a long value using the specified key, or falls back to the default value if an error occurs.
     * 
     * @param key
     *            The name of the value.
     * @param defaultValue
     *            The default value.
     * @return The long value.
     */
    protected Long getLong(final String key, final Long defaultValue) {
        final Ref<String> value = new Ref<String>();

        if (tryGetString(key, value)) {
            try {
                return Long.parseLong(value.value);
            } catch (final Exception ex) {
                // Failed to get the value. Continue below...
            }
        }

        return defaultValue;
    }

    /**
     * Gets a string value using the specified key, or falls back to the default value if an error occurs.
     * 
     * @param key
     *            The name of the value.
     * @param defaultValue
     *            The default value.
     * @return The string value.
     */
    protected String getString(final String key, final String defaultValue) {
        final Ref<String> value = new Ref<String>();

        // A stored empty string is returned as is, not replaced by the default.
        if (tryGetString(key, value))
            return value.value;
        else
            return defaultValue;
    }

    /**
     * Gets a byte array value using the specified key, or falls back to the default value if an error occurs.
     * 
     * @param key
     *            The name of the value.
     * @param defaultValue
     *            The default value.
     * @return The byte array value.
     */
    protected byte[] getByteArray(final String key, final byte[] defaultValue) {
        final Ref<String> value = new Ref<String>();

        if (tryGetString(key, value)) {
            try {
                // Any decoding failure falls back to the default.
                return ByteHelper.unmarshalByteArray(value.value);
            } catch (final Exception ex) {
                // Failed to get the value. Continue below...
            }
        }

        return defaultValue;
    }

    /**
     * Tries to get a string value using the specified key.
     * 
     * @param key
     *            The name of the value.
     * @param value
     *            the string value, if found.
     * @return true if found, otherwise false.
     */
    protected boolean tryGetString(final String key, final Ref<String> value) {
        // A key exists only if it was set locally or read from the received XML.
        if (values.containsKey(key)) {
            value.value = values.get(key);
            return true;
        }

        return false;
    }

    /**
     * Associates a Boolean value with the specified key.
     * 
     * @param key
     *            The key that identifies the value.
     * @param value
     *            The value to associate with the key.
     */
    protected void setBool(final String key, final boolean value) {
        values.put(key, Boolean.toString(value));
    }

    /**
     * Associates a byte value with the specified key.
     * 
     * @param key
     *            The key that identifies the value.
     * @param value
     *            The value to associate with the key.
     */
    protected void setByte(final String key, final byte value) {
        // Stored as 0..255: byte -1 becomes "255", and getByte turns it back into -1.
        values.put(key, Short.toString((short) (0xFF & value)));
    }

    /**
     * Associates a short value with the specified key.
     * 
     * @param key
     *            The key that identifies the value.
     * @param value
     *            The value to associate with the key.
     */
    protected void setShort(final String key, final short value) {
        values.put(key, Short.toString(value));
    }

    /**
     * Associates an integer value with the specified key.
     * 
     * @param key
     *            The key that identifies the value.
     * @param value
     *            The value to associate with the key.
     */
    protected void setInt(final String key, final int value) {
        values.put(key, Integer.toString(value));
    }

    /**
     * Associates a long value with the specified key.
     * 
     * @param key
     *            The key that identifies the value.
     * @param value
     *            The value to associate with the key.
     */
    protected void setLong(final String key, final long value) {
        values.put(key, Long.toString(value));
    }

    /**
     * Associates a string value with the specified key.
     * 
     * @param key
     *            The key that identifies the value.
     * @param value
     *            The value to associate with the key.
     */
    protected void setString(final String key, final String value) {
        values.put(key, value);
    }

    /**
     * Associates a byte array value with the specified key.
     * 
     * @param key
     *            The key that identifies the value.
     * @param value
     *            The value to associate with the key.
     */
    protected void setByteArray(final String key, final byte[] value) {
        values.put(key, ByteHelper.marshalByteArray(value));
    }

    /**
     * Marshals the message into an array of bytes that is compatible with the message system of the Tracealyzer Communication Interface.
     */
    public byte[] marshalMessage() throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException {
        // Create document builder
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        // Create the XML element and add to the document
        final Element messageElement = doc.createElement(MESSAGE_ELEMENT);
        doc.appendChild(messageElement);

        // Add message type to the XML element
        messageElement.setAttribute(MESSAGE_TYPE_ATTRIBUTE, messageType);

        // Add values
        for (final Map.Entry<String, String> entry : values.entrySet()) {
            // The key is used as the element name and the element name cannot be an empty string (which is a valid key, however).
            if (StringUtils.isNullOrEmpty(entry.getKey()))
                throw new IllegalStateException("key is empty");

            // The key becomes the element name, so it must be a valid XML name or createElement
            // throws. Element order follows Hashtable iteration and is not fixed, so receivers
            // look values up by name.
            final Element valueElement = doc.createElement(entry.getKey());
            messageElement.appendChild(valueElement);

            // Stored as text and escaped on serialization, so values may contain markup
            // characters.
            valueElement.setTextContent(entry.getValue());
        }

        doc.normalizeDocument();

        // Convert document to a string and return it as a buffer of bytes
        return XmlHelper.toString(doc).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Tries to unmarshal a message from an array of bytes that is compatible with the message system of the Tracealyzer Communication Interface.
     */
    static UnmarshalResult unmarshalMessage(final byte[] valueBytes, final Ref<Integer> startIndex, final int length, final Ref<MessageBase> message) {
        // Cleared first so that failures before a type is recognized leave it null.
        message.value = null;

        // Check if we have enough bytes for the message (at least) to start
        if (startIndex.value >= valueBytes.length || startIndex.value >= length)
            return UnmarshalResult.BadSize;

        // Try to load an XML document from the bytes.
        final Ref<Document> doc = new Ref<Document>();
        // Parsing advances a copy so the caller's index moves only on full success. After
        // incomplete or bad input the caller can retry from the same position.
        final Ref<Integer> localStartIndex = new Ref<Integer>(startIndex);
        final XmlHelper.Result xmlResult = helper.tryLoadDocument(valueBytes, localStartIndex, length, doc);

        // Process the result from the XML load operation
        switch (xmlResult) {
            // More bytes may still arrive; the caller keeps the buffer and tries again later.
            case INCOMPLETE:
                // We don't have a full XML document yet
                return UnmarshalResult.IncompleteContent;

            case FAILURE:
                // The buffer is not aligned with an XML string
                return UnmarshalResult.BadHeader;

            case SUCCESS:
                // Fall through to below...
                break;

            // Catches Result values added later without a branch here.
            default:
                throw new IllegalStateException("Unhandled XmlHelper.Result: " + xmlResult);
        }

        // Retrieve the first element (from which we shall get the message type)
        final Element messageElement = XmlHelper.getSingleElement(doc.value, MESSAGE_ELEMENT);

        // A document without the message element is treated like an unknown type.
        if (messageElement == null)
            return UnmarshalResult.BadHeader;

        try {
            // Instantiate a new message object based on the value of the type attribute.
            final String messageType = messageElement.getAttribute(MESSAGE_TYPE_ATTRIBUTE);

            // These constructors set only the type; the field values are filled from the XML
            // below.
            if (MESSAGE_TYPE_TEST_REQUEST.equals(messageType))
                message.value = new TestRequestMessage();
            else if (MESSAGE_TYPE_TEST_RESPONSE.equals(messageType))
                message.value = new TestResponseMessage();
            else if (MESSAGE_TYPE_PING.equals(messageType))
                message.value = new PingMessage();
            else if (MESSAGE_TYPE_FOCUS.equals(messageType))
                message.value = new FocusMessage();
            else if (MESSAGE_TYPE_INFO_REQUEST.equals(messageType))
                message.value = new InformationRequestMessage();
            else if (MESSAGE_TYPE_INFO_RESPONSE.equals(messageType))
                message.value = new InformationResponseMessage();
            else if (MESSAGE_TYPE_TRACE_FILE_REQUEST.equals(messageType))
                message.value = new TraceFileRequestMessage();
            else if (MESSAGE_TYPE_TRACE_FILE_RESPONSE.equals(messageType))
                message.value = new TraceFileResponseMessage();
            else if (MESSAGE_TYPE_MEMORY_REQUEST.equals(messageType))
                message.value = new MemoryRequestMessage();
            else if (MESSAGE_TYPE_MEMORY_RESPONSE.equals(messageType))
                message.value = new MemoryResponseMessage();
            else if (MESSAGE_TYPE_EXPRESSION_REQUEST.equals(messageType))
                message.value = new ExpressionRequestMessage();
            else if (MESSAGE_TYPE_EXPRESSION_RESPONSE.equals(messageType))
                message.value = new ExpressionResponseMessage();
            else
                return UnmarshalResult.BadHeader;
        } catch (Exception ex) {
            // Failed to create the message object
            Debug.println(MessageBase.class, "unmarshalMessage", ex);
        }

        // Use the local instance to unmarshal the message
        final UnmarshalResult result = message.value.unmarshalMessage(messageElement);

        // The index moves only on Success; for BadContent the caller decides how far to skip.
        if (result == UnmarshalResult.Success) {
            // Update the start index with the index of the next message.
            startIndex.value = localStartIndex.value;
        }

        return result;
    }

    /**
     * Tries to unmarshal values from an XML element.
     */
    private UnmarshalResult unmarshalMessage(final Element valuesElement) {
        // Clear existing values.
        values.clear();

        // Pick up the values
        final NodeList valueNodes = valuesElement.getChildNodes();

        // Each child must be an element; a text or whitespace node between elements would fail the
        // cast.
        for (int index = 0; index < valueNodes.getLength(); ++index) {
            final Element valueElement = (Element) valueNodes.item(index);

            // A duplicate element name keeps the last value. Values stay raw text and are parsed
            // only when read.
            values.put(valueElement.getNodeName(), valueElement.getTextContent());
        }

        // The values have now been added to the collection, and it is time to verify them.
        if (!verifyContents())
            return UnmarshalResult.BadContent;

        return UnmarshalResult.Success;
    }

    /**
     * Verifies the content of the message to see that it contains all fields necessary for its type.
     * 
     * @return true if the contents have been verified, otherwise false.
     */
    protected abstract boolean verifyContents();
}
