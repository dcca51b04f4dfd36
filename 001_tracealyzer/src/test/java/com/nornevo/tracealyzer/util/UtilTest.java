/*
 * Tests small helpers. It checks hex text and byte order in ByteHelper, listener notification in
 * ActionProvider while a listener removes itself, and how Reporter ranks errors above warnings and
 * warnings above statuses.
 */
package com.nornevo.tracealyzer.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ByteHelper's hex text and byte order, ActionProvider's notification, and Reporter's precedence
 * of errors, warnings and statuses.
 */
class UtilTest {

	private static ByteHelper helper(boolean littleEndian) {
		// Overriding isLittleEndian fixes the byte order without going through the preferences.
		return new ByteHelper() {
			@Override
			protected boolean isLittleEndian() {
				return littleEndian;
			}
		};
	}

	@Test
	void hexTextRoundTripsAcrossTheLineBreak() {
		byte[] bytes = new byte[20];
		for (int i = 0; i < bytes.length; i++) {
			// Bytes step by 13 from -128, giving 0x80, 0x8D, 0x9A and so on.
			bytes[i] = (byte) (i * 13 - 128);
		}
		String text = ByteHelper.marshalByteArray(bytes);
		// Sixteen bytes fill a line of 32 hex digits, and the remaining 4 follow after the line
		// separator. Unmarshalling skips that separator.
		assertEquals("808D9AA7B4C1CEDBE8F5020F1C293643" + System.lineSeparator() + "505D6A77", text);
		assertArrayEquals(bytes, ByteHelper.unmarshalByteArray(text));
	}

	@Test
	void loneHexDigitBeforeASeparatorIsAByte() {
		// A single digit followed by a space or a comma becomes one byte, 0x0A. In "1FA" the pair
		// 1F is read first and the trailing A becomes 0x0A.
		assertArrayEquals(new byte[] { 0x0A, 0x1F }, ByteHelper.unmarshalByteArray("A 1F"));
		assertArrayEquals(new byte[] { 0x0A, 0x1F }, ByteHelper.unmarshalByteArray("A,1F"));
		assertArrayEquals(new byte[] { 0x1F, 0x0A }, ByteHelper.unmarshalByteArray("1FA"));
	}

	@Test
	void comparisonFailsWhenItsWindowRunsPastTheLength() {
		byte[] bytes = { 1, 2, 3, 4 };
		// The third argument bounds the window. Starting at 1 with a 3-byte pattern needs a bound
		// of at least 4, so a bound of 3 fails.
		assertTrue(ByteHelper.compareArray(bytes, 1, 4, new byte[] { 2, 3, 4 }));
		assertFalse(ByteHelper.compareArray(bytes, 1, 3, new byte[] { 2, 3, 4 }));
		assertFalse(ByteHelper.compareArray(bytes, 1, 4, new byte[] { 2, 3, 5 }));
	}

	@Test
	void integersAreReadInTheHelpersByteOrder() {
		byte[] bytes = { 0, 0x40, (byte) 0xE2, 0x01, 0x00 };
		// The little-endian bytes 40 E2 01 00 give 0x0001E240, which is 123456.
		assertEquals(123456, helper(true).getInt(bytes, 1));
		assertEquals(0x40E20100, helper(false).getInt(bytes, 1));
	}

	@Test
	void aListenerThatRemovesItselfDoesNotKeepTheOthersFromTheEvent() {
		ActionProvider provider = new ActionProvider() {
		};
		List<String> heard = new ArrayList<String>();
		ActionListener leaving = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				heard.add("leaving");
				// The listener removes itself in the middle of notification. The others still hear
				// the first event, and only the second event leaves it out.
				provider.removeListener(this);
			}
		};
		provider.addListener(leaving);
		provider.addListener(e -> heard.add("second"));
		provider.addListener(e -> heard.add("third"));

		provider.notifyListeners(1, "first");
		provider.notifyListeners(2, "again");

		assertEquals(List.of("leaving", "second", "third", "second", "third"), heard);
	}

	@Test
	void errorsOutrankWarningsAndWarningsOutrankStatuses() {
		Reporter reporter = new Reporter(this);
		reporter.reportError("error");
		reporter.reportWarning("warning");
		reporter.reportStatus("status");
		// The error wins over the later warning and status, which do not replace it.
		assertEquals("error", reporter.getStatus());
		assertTrue(reporter.isError());

		reporter.resetStatus();
		// After a reset the status is empty and no error is reported.
		assertEquals("", reporter.getStatus());
		assertFalse(reporter.isError());
		reporter.reportWarning("warning");
		reporter.reportStatus("status");
		assertEquals("warning", reporter.getStatus());
		assertTrue(reporter.isWarning());

		reporter.reportError("error");
		assertEquals("error", reporter.getStatus());
		// A later error replaces the warning, so isWarning turns false.
		assertFalse(reporter.isWarning());
	}
}
