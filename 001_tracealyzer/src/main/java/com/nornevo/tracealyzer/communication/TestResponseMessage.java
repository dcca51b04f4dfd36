/*
 * Test response mirroring TestRequestMessage's seven fields, filled by copying a request's values
 * and carrying that request's RequestId. createReverseResponse builds a successful response from a
 * request and then reverses it, so the reply holds every request field inverted. The public
 * no-argument constructor passes a null request: it sets RequestId to -1 and Success to false and
 * leaves the seven fields unset, so the typed getters throw until setters or unmarshalling fill
 * them. compareTo takes a request, so a response can be checked against a request that was
 * reversed the same way.
 */
package com.nornevo.tracealyzer.communication;

import com.nornevo.tracealyzer.util.ByteHelper;

import javax.xml.parsers.ParserConfigurationException;

public class TestResponseMessage extends ResponseMessageBase {
	public boolean getBool() {
		return getBool("Bool", null).booleanValue();
	}
	public void setBool(boolean value) {
		setBool("Bool", value);
	}

	public byte getByte() {
		return getByte("Byte", null).byteValue();
	}
	public void setByte(byte value) {
		setByte("Byte", value);
	}

	public short getShort() {
		return getShort("Short", null).shortValue();
	}
	public void setShort(short value) {
		setShort("Short", value);
	}

	public int getInt() {
		return getInt("Int", null).intValue();
	}
	public void setInt(int value) {
		setInt("Int", value);
	}

	public long getLong() {
		return getLong("Long", null).longValue();
	}
	public void setLong(long value) {
		setLong("Long", value);
	}

	public String getString() {
		return getString("String", null);
	}
	public void setString(String value) {
		setString("String", value);
	}
	
	public byte[] getBytes() {
		return getByteArray("Bytes", null);
	}
	public void setBytes(byte[] value) {
		setByteArray("Bytes", value);
	}
	
	public TestResponseMessage() throws ParserConfigurationException { 
		this(null, false);
	}
	
	/**
	 * With a null request only the base fields are set. With a request every field is copied, so a
	 * request that lacks any field makes this constructor throw when it calls that field's getter.
	 */
	private TestResponseMessage(TestRequestMessage request, boolean isSuccess) throws ParserConfigurationException { 
		super(request, isSuccess, MESSAGE_TYPE_TEST_RESPONSE);
		if (request != null) {
			setBool(request.getBool());
			setByte(request.getByte());
			setShort(request.getShort());
			setInt(request.getInt());
			setLong(request.getLong());
			setString(request.getString());
			byte[] src = request.getBytes();
			byte[] dst = new byte[src.length];
			// Stores a new array of equal length holding the request's bytes, instead of passing
			// the request's array straight on.
			System.arraycopy(src, 0, dst, 0, dst.length);
			setBytes(dst);
		}
	}
	
	/**
	 * Example: a request with Bool true, Int 5 and String "ab" yields a response with Bool false,
	 * Int -5, String "ba", Success true and the request's RequestId.
	 */
	public static TestResponseMessage createReverseResponse(TestRequestMessage request) throws ParserConfigurationException {
		TestResponseMessage response = new TestResponseMessage(request, true);
		response.reverse();
		return response;
	}
	
	@Override
	protected boolean verifyContents() {
		if (getBool("Bool", null) == null)
			return false;
		
		if (getByte("Byte", null) == null)
			return false;
		
		if (getShort("Short", null) == null)
			return false;
		
		if (getInt("Int", null) == null)
			return false;
		
		if (getLong("Long", null) == null)
			return false;
		
		if (getString("String", null) == null)
			return false;
		
		if (getByteArray("Bytes", null) == null)
			return false;
		
		return true;
	}

	private static byte negate(byte value) {
		return (byte) -value;
	}

	/**
	 * (short) -Short.MIN_VALUE wraps back to -32768, so the minimum maps to itself.
	 */
	private static short negate(short value) {
		return (short) -value;
	}

	private static int negate(int value) {
		return -value;
	}

	private static long negate(long value) {
		return -value;
	}

	public void reverse() {
		setBool(!getBool());
		setByte(negate(getByte()));
		setShort(negate(getShort()));
		setInt(negate(getInt()));
		setLong(negate(getLong()));
		setString((new StringBuilder(getString())).reverse().toString());
		byte[] bytes = getBytes();
		byte[] reversed = new byte[bytes.length];
		// For length 4, the passes i=0, j=3 and i=1, j=2 swap both pairs, and then i=2 exceeds j=1
		// and the loop ends.
		for (int i = 0, j = bytes.length-1; i <= j; i++, j--) {
			reversed[i] = bytes[j];
			reversed[j] = bytes[i];
		}
		setBytes(reversed);
	}

	/**
	 * Compares against a request, so a reversed response should match a request that was reversed
	 * too.
	 */
	void compareTo(TestRequestMessage test) {
		if (test == null) {
			System.err.println("Expected TestMessage but got: " + test);
			return;
		}
		if (getBool() != test.getBool())
			System.err.printf("Missmatch %d != %d%n", getBool()?1:0, test.getBool()?1:0);
		if (getByte() != test.getByte())
			System.err.printf("Missmatch %d != %d%n", getByte(), test.getByte());
		if (getShort() != test.getShort())
			System.err.printf("Missmatch %d != %d%n", getShort(), test.getShort());
		if (getInt() != test.getInt())
			System.err.printf("Missmatch %d != %d%n", getInt(), test.getInt());
		if (getLong() != test.getLong())
			System.err.printf("Missmatch %d != %d%n", getLong(), test.getLong());
		if (!getString().equals(test.getString()))
			System.err.printf("Missmatch '%s' != '%s'%n", getString(), test.getString());
		if (getBytes().length != test.getBytes().length)
			System.err.printf("Missmatch on Bytes length (%d != %d)", getBytes().length, test.getBytes().length);
		if (!ByteHelper.compareArray(getBytes(), 0, getBytes().length, test.getBytes()))
			System.err.println("Missmatch on Bytes content");
	}
}
