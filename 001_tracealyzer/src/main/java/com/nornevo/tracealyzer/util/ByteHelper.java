package com.nornevo.tracealyzer.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods to manage byte operations.
 */

public abstract class ByteHelper {

	private static final int BYTES_PER_LINE = 16;
	private static final boolean IS_LITTLE_ENDIAN = false;

	/**
	 * Subclasses choose the byte order. formatBytes reorders bytes only when this returns true.
	 */
	protected abstract boolean isLittleEndian();

	/**
	 * Gets whether or not the the array matches the one in the array at the
	 * specified starting point.
	 * 
	 * @param valueBytes
	 *            Array to search.
	 * @param startIndex
	 *            Index to start searching in the source array.
	 * @param length
	 *            of the source array
	 * @param compareBytes
	 *            Array to compare.
	 * @return true if all bytes in the comparison array are the same as the
	 *         array that is being searched; otherwise, false.
	 */
	public static boolean compareArray(byte[] valueBytes, int startIndex,
			int length, byte[] compareBytes) {
		// Check if arrays can be compared
		if (startIndex + compareBytes.length > length) {
			// The comparison window would run past length. For example, startIndex 6 with 4
			// compare bytes and length 8 needs 10 bytes. An empty compare array matches whenever
			// startIndex is at most length.
			return false;
		}

		for (int index = 0; index < compareBytes.length; index++) {
			if (valueBytes[startIndex + index] != compareBytes[index]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Gets the hex string representation of the byte array.
	 * 
	 * @param bytes
	 *            Array to get hex representation.
	 * @return Hex representation of the array
	 */
	public static String marshalByteArray(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Breaks the line after every 16 bytes, with no break before the first byte or after
			// the last. For example, 20 bytes give 32 hex digits, a line separator, then 8 digits.
			if (i > 0 && (i % ByteHelper.BYTES_PER_LINE) == 0) {
				builder.append(System.lineSeparator());
			}

			// A Byte formatted with %02X is shown unsigned, so -1 prints as FF and every byte is
			// exactly two uppercase digits.
			builder.append(String.format("%02X", bytes[i]));
		}

		return builder.toString();
	}

	/**
	 * Gets the array representation of the hex string array.
	 * 
	 * @param array
	 *            Hex array string representation
	 */
	public static byte[] unmarshalByteArray(String array) {
		// Null, empty and whitespace-only input is rejected with IllegalArgumentException.
		if (StringUtils.isNullOrEmpty(array)) {
			throw new IllegalArgumentException("array");
		}

		List<Byte> bytes = new ArrayList<Byte>();
		byte pending = 0;
		boolean hasPending = false;
		// Two consecutive hex digits form one byte. A single digit followed by whitespace, a
		// non-hex character or the end becomes a byte on its own, so "A 1F" gives 0x0A, 0x1F.
		for (char c : array.toCharArray()) {
			// Ignore whitespace
			if (Character.isWhitespace(c)) {
				// Add the byte if the last hex character was not an even number
				// of characters
				if (hasPending) {
					bytes.add(pending);
					hasPending = false;
				}

				continue;
			}

			try {
				// Parses exactly one character, giving 0 to 15. A non-hex character throws
				// NumberFormatException, which is handled below as a separator.
				byte value = (byte) (Short.parseShort(Character.toString(c), 16) & 0xFF);
				if (hasPending) {
					// The first hex character is the high nibble
					pending = (byte) (value | (pending << 4));
					// The first digit is the high nibble. For "3F", pending is 3, then 0xF | (3 <<
					// 4) = 0x3F.
					bytes.add(pending);
					hasPending = false;
				} else {
					pending = value;
					hasPending = true;
				}
			} catch (NumberFormatException ex) {
				// Treat a non-hex character as a separator
				if (hasPending) {
					bytes.add(pending);
					hasPending = false;
				}
			}
		}

		// A single digit at the end is a byte on its own as well.
		if (hasPending) {
			bytes.add(pending);
		}

		return ByteHelper.getByteArray(bytes);
	}

	/**
	 * Gets the value of the text as a byte using a base 10 representation.
	 * 
	 * @param text
	 *            String to get numeric value.
	 * @return Byte representation of the string value.
	 */
	public static byte parseByteDec(String text) {
		return ByteHelper.parseByte(text, 10);
	}

	/**
	 * Gets the value of the text as a byte using a base 16 representation.
	 * 
	 * @param text
	 *            String to get numeric value.
	 * @return Byte representation of the string value.
	 */
	public static byte parseByteHex(String text) {
		return ByteHelper.parseByte(text, 16);
	}

	/**
	 * Gets the value of the text as a byte using the supply base representation
	 * 
	 * @param text
	 *            String to get numeric value.
	 * @param radix
	 *            base value.
	 * @return Byte representation of the string value.
	 */
	private static byte parseByte(String text, int radix) {
		// Values from 128 to 255 wrap to negative bytes, so hex "FF" gives -1 and decimal "200"
		// gives -56. Text outside the short range throws NumberFormatException.
		return (byte) (Short.parseShort(text, radix) & 0xFF);
	}

	/**
	 * Converts the list of bytes to an array of bytes.
	 * 
	 * @param dataBytes
	 *            List values to add to array.
	 * @return Array of byte values.
	 */
	public static byte[] getByteArray(List<Byte> dataBytes) {
		// A null element in the list throws NullPointerException when it is unboxed below.
		byte bytes[] = new byte[dataBytes.size()];
		int index = 0;

		for (byte b : dataBytes) {
			bytes[index++] = b;
		}

		return bytes;
	}

	/**
	 * Reverses the order of the bytes based on the desired endianness.
	 * 
	 * @param bytes
	 *            to format.
	 * @param index
	 *            Starting index of the bytes to use.
	 * @param length
	 *            Number of bytes to use.
	 * @return Formatted bytes.
	 */
	public byte[] formatBytes(byte[] bytes, Ref<Integer> index, int length) {
		// In big-endian mode the same array is returned and the index is left unchanged. In
		// little-endian mode a new reversed array is returned and the index is reset to 0. Callers
		// must read at index.value after this call.
		if (this.isLittleEndian()) {
			if (length <= 0) {
				throw new IllegalArgumentException("length");
			}

			if ((index == null) || (index.value == null)) {
				throw new IllegalArgumentException("index");
			}
			if ((index.value < 0) || (index.value >= bytes.length)) {
				throw new ArrayIndexOutOfBoundsException("index");
			}

			byte[] newBytes = new byte[length];

			for (int offset = 0; offset < length; offset++) {
				// Reverses the window. For example, with index 2 and length 4, newBytes[0] is
				// bytes[5] and newBytes[3] is bytes[2].
				newBytes[offset] = bytes[index.value + (length - 1) - offset];
			}

			// The byte array only exists to format the bytes. It should be used
			// immediately.
			// Therefore, reset index to zero.
			index.value = 0;

			return newBytes;
		}

		return bytes;
	}

	/**
	 * Gets the byte array representation of the short.
	 * 
	 * @param value
	 *            Value to get byte array representation.
	 * @return Array of byte values.
	 */
	public byte[] getBytes(short value) {
		// ByteBuffer writes big-endian by default. formatBytes then reverses the bytes when
		// little-endian is selected.
		byte[] valueBytes = ByteBuffer.allocate(2).putShort(value).array();
		Ref<Integer> startIndex = new Ref<Integer>(0);
		return this.formatBytes(valueBytes, startIndex, 2);
	}

	/**
	 * Gets the byte array representation of the integer.
	 * 
	 * @param value
	 *            Value to get byte array representation.
	 * @return Array of byte values.
	 */
	public byte[] getBytes(int value) {
		byte[] valueBytes = ByteBuffer.allocate(4).putInt(value).array();
		Ref<Integer> startIndex = new Ref<Integer>(0);
		return this.formatBytes(valueBytes, startIndex, 4);
	}

	/**
	 * Gets the byte array representation of the long.
	 * 
	 * @param value
	 *            Value to get byte array representation.
	 * @return Array of byte values.
	 */
	public byte[] getBytes(long value) {
		byte[] valueBytes = ByteBuffer.allocate(8).putLong(value).array();
		Ref<Integer> startIndex = new Ref<Integer>(0);
		return this.formatBytes(valueBytes, startIndex, 8);
	}

	/**
	 * Gets the byte array representation of the float.
	 * 
	 * @param value
	 *            Value to get byte array representation.
	 * @return Array of byte values.
	 */
	public byte[] getBytes(float value) {
		byte[] valueBytes = ByteBuffer.allocate(4).putFloat(value).array();
		Ref<Integer> startIndex = new Ref<Integer>(0);
		return this.formatBytes(valueBytes, startIndex, 4);
	}

	/**
	 * Gets the byte array representation of the double.
	 * 
	 * @param value
	 *            Value to get byte array representation.
	 * @return Array of byte values.
	 */
	public byte[] getBytes(double value) {
		byte[] valueBytes = ByteBuffer.allocate(8).putDouble(value).array();
		Ref<Integer> startIndex = new Ref<Integer>(0);
		return this.formatBytes(valueBytes, startIndex, 8);
	}

	/**
	 * Extracts a short value from a byte array based on the endianness.
	 * 
	 * @param bytes
	 *            Array of values.
	 * @param index
	 *            Starting index into the array of bytes.
	 * @return Short value from the bytes.
	 */
	public short getShort(byte[] bytes, int index) {
		Ref<Integer> startIndex = new Ref<Integer>(index);
		byte[] valueBytes = this.formatBytes(bytes, startIndex, 2);
		// startIndex.value is 0 for a reversed copy, or the original index when the bytes were not
		// reordered.
		return ByteBuffer.wrap(valueBytes, startIndex.value, 2).getShort();
	}

	/**
	 * Extracts an integer value from a byte array based on the endianness.
	 * 
	 * @param bytes
	 *            Array of values.
	 * @param index
	 *            Starting index into the array of bytes.
	 * @return Integer value from the bytes.
	 */
	public int getInt(byte[] bytes, int index) {
		Ref<Integer> startIndex = new Ref<Integer>(index);
		byte[] valueBytes = this.formatBytes(bytes, startIndex, 4);
		return ByteBuffer.wrap(valueBytes, startIndex.value, 4).getInt();
	}

	/**
	 * Extracts a long value from a byte array based on the endianness.
	 * 
	 * @param bytes
	 *            Array of values.
	 * @param index
	 *            Starting index into the array of bytes.
	 * @return long value from the bytes.
	 */
	public long getLong(byte[] bytes, int index) {
		Ref<Integer> startIndex = new Ref<Integer>(index);
		byte[] valueBytes = this.formatBytes(bytes, startIndex, 8);
		return ByteBuffer.wrap(valueBytes, startIndex.value, 8).getLong();
	}

	/**
	 * Extracts a float value from a byte array based on the endianness.
	 * 
	 * @param bytes
	 *            Array of values.
	 * @param index
	 *            Starting index into the array of bytes.
	 * @return float value from the bytes.
	 */
	public float getFloat(byte[] bytes, int index) {
		Ref<Integer> startIndex = new Ref<Integer>(index);
		byte[] valueBytes = this.formatBytes(bytes, startIndex, 4);
		return ByteBuffer.wrap(valueBytes, startIndex.value, 4).getFloat();
	}

	/**
	 * Extracts a double value from a byte array based on the endianness.
	 * 
	 * @param bytes
	 *            Array of values.
	 * @param index
	 *            Starting index into the array of bytes.
	 * @return double value from the bytes.
	 */
	public double getDouble(byte[] bytes, int index) {
		Ref<Integer> startIndex = new Ref<Integer>(index);
		byte[] valueBytes = this.formatBytes(bytes, startIndex, 8);
		return ByteBuffer.wrap(valueBytes, startIndex.value, 8).getDouble();
	}
}
