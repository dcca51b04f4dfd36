/*
 * Test request carrying one value of each supported field kind (boolean, byte, short, int, long,
 * string and byte array), which MessageTester uses for marshal round trips. The typed getters pass
 * null as the default and then unbox it, so reading a field that was never set throws
 * NullPointerException. The seven-argument constructor sets every field, which avoids that.
 * reverse inverts every field in place. compareTo reports differences on standard error instead of
 * returning a result.
 */
package com.nornevo.tracealyzer.communication;

import com.nornevo.tracealyzer.util.ByteHelper;

import javax.xml.parsers.ParserConfigurationException;

public final class TestRequestMessage extends RequestMessageBase {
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
	
	TestRequestMessage() throws ParserConfigurationException {
		super(MESSAGE_TYPE_TEST_REQUEST);
	}
	
	TestRequestMessage(boolean bool, byte _byte, short _short, int _int, long _long, String string, byte[] bytes) throws ParserConfigurationException {
		this();
		
		setBool(bool);
		setByte(_byte);
		setShort(_short);
		setInt(_int);
		setLong(_long);
		setString(string);
		setBytes(bytes);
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

	/**
	 * Negation wraps at the minimum: -(-128) is 128, and casting it back gives -128, so
	 * Byte.MIN_VALUE maps to itself under reverse.
	 */
	private static byte negate(byte value) {
		return (byte) -value;
	}

	private static short negate(short value) {
		return (short) -value;
	}

	private static int negate(int value) {
		return -value;
	}

	/**
	 * Long.MIN_VALUE likewise negates to itself through two's-complement overflow.
	 */
	private static long negate(long value) {
		return -value;
	}

	public void reverse() {
		setBool(!getBool());
		setByte(negate(getByte()));
		setShort(negate(getShort()));
		setInt(negate(getInt()));
		setLong(negate(getLong()));
		// StringBuilder.reverse keeps surrogate pairs in order, so characters outside the Basic
		// Multilingual Plane stay valid, and an empty string stays empty.
		setString((new StringBuilder(getString())).reverse().toString());
		byte[] bytes = getBytes();
		byte[] reversed = new byte[bytes.length];
		// Walks i from the front and j from the back until they cross. For length 3, the pass i=0,
		// j=2 swaps the ends, then i=j=1 copies the middle byte onto itself. An empty array skips
		// the loop because j starts at -1.
		for (int i = 0, j = bytes.length-1; i <= j; i++, j--) {
			reversed[i] = bytes[j];
			reversed[j] = bytes[i];
		}
		setBytes(reversed);
	}

	/**
	 * A null argument prints and returns before any getter runs.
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
		// The length and content checks run independently, so a length difference does not stop
		// the content comparison below.
		if (getBytes().length != test.getBytes().length)
			System.err.printf("Missmatch on Bytes length (%d != %d)", getBytes().length, test.getBytes().length);
		if (!ByteHelper.compareArray(getBytes(), 0, getBytes().length, test.getBytes()))
			System.err.println("Missmatch on Bytes content");
	}
}
