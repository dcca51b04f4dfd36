/*
 * Checks how the message framing turns bytes into messages and the rules that the message classes
 * keep. unmarshalMessages gets the array, a start index wrapped in a Ref that it moves forward,
 * and an end. The tests check where that index ends up: past every consumed message, unchanged for
 * an incomplete one, and past junk and invalid messages that are skipped. The rest round-trips
 * every field kind through MessageTester and checks how response constructors derive their ids,
 * capabilities and success.
 */
package com.nornevo.tracealyzer.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevo.tracealyzer.util.Ref;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Message framing (MessageHelper, MessageBase, XmlHelper) and the rules of the messages. */
class MessagesTest {

	/**
	 * A complete memory request with id 7 and size 4. Several tests put it after noise as the one
	 * message that must decode.
	 */
	private static final String MEMORY_REQUEST = "<message type=\"MT_MEM_REQ\"><RequestId>7</RequestId>"
			+ "<Address>0x20000004</Address><Size>4</Size></message>";

	private static byte[] bytes(String... parts) {
		return String.join("", parts).getBytes(StandardCharsets.UTF_8);
	}

	/** Decodes from index 0 to the end of the array; the index ends up in start. */
	private static List<MessageBase> decode(byte[] data, Ref<Integer> start) {
		// The end is always the array length, and start serves as both input and output.
		return MessageHelper.unmarshalMessages(data, start, data.length);
	}

	private static void assertMemoryRequest(MessageBase message) {
		MemoryRequestMessage request = assertInstanceOf(MemoryRequestMessage.class, message);
		assertEquals(7, request.getRequestId());
		assertEquals("0x20000004", request.getAddress());
		assertEquals(4, request.getSize());
	}

	@Test
	void backToBackMessagesInAnArrayOfExactlyTheirLengthBothDecode() throws Exception {
		byte[] ping = PingMessage.createPingMessage().marshalMessage();
		byte[] memory = bytes(MEMORY_REQUEST);
		// The array is exactly as long as the two messages together, so the second one ends at the
		// last byte.
		byte[] data = Arrays.copyOf(ping, ping.length + memory.length);
		System.arraycopy(memory, 0, data, ping.length, memory.length);

		Ref<Integer> start = new Ref<Integer>(0);
		List<MessageBase> messages = decode(data, start);

		assertEquals(2, messages.size());
		assertTrue(assertInstanceOf(PingMessage.class, messages.get(0)).isPing());
		assertMemoryRequest(messages.get(1));
		assertEquals(data.length, start.value);
	}

	@Test
	void messageCutInTwoDecodesOnlyWhenJoined() {
		byte[] whole = bytes(MEMORY_REQUEST);
		byte[] firstPart = Arrays.copyOf(whole, whole.length / 2);
		Ref<Integer> start = new Ref<Integer>(0);

		// An incomplete message gives nothing and leaves start at 0. A caller then keeps the bytes
		// and decodes again from the same index once more have arrived.
		assertTrue(decode(firstPart, start).isEmpty());
		assertEquals(0, start.value);

		// Decoding again from start 0 over the same first part plus the rest, as a reader does
		// after appending bytes.
		List<MessageBase> messages = decode(whole, start);
		assertEquals(1, messages.size());
		assertMemoryRequest(messages.get(0));
		assertEquals(whole.length, start.value);
	}

	/** The data holds one good memory request at its end, and decoding uses up all of it. */
	private static void assertDecodesTheMemoryRequestOnly(byte[] data) {
		Ref<Integer> start = new Ref<Integer>(0);

		List<MessageBase> messages = decode(data, start);

		assertEquals(1, messages.size());
		assertMemoryRequest(messages.get(0));
		// start reaching the length shows that skipped bytes are consumed too, not left for the
		// next call.
		assertEquals(data.length, start.value);
	}

	@Test
	void leadingJunkIsSkippedCountingItsBytes() {
		// Multi-byte characters: the index counts bytes, not characters.
		assertDecodesTheMemoryRequestOnly(bytes("åäö junk ", MEMORY_REQUEST));
	}

	@Test
	void invalidMessagesAreSkippedAndTheFollowingOneDecodes() {
		// The first request has no Size and the second has an unknown type. Both are skipped.
		assertDecodesTheMemoryRequestOnly(bytes("<message type=\"MT_MEM_REQ\"><RequestId>6</RequestId><Address>0x20000000</Address></message>",
				"<message type=\"MT_NO_SUCH_TYPE\"><RequestId>5</RequestId></message>", MEMORY_REQUEST));
	}

	@Test
	void everyFieldKindSurvivesTheRoundTrip() {
		// MessageTester counts unmarshal failures and prints mismatched values to standard error.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			assertEquals(0, MessageTester.test());
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString(StandardCharsets.UTF_8));
	}

	@Test
	void responsesFollowTheirRequests() throws Exception {
		Ref<MessageBase> received = new Ref<MessageBase>();
		byte[] data = bytes("<message type=\"MT_INFO_REQ\"><RequestId>3</RequestId><Capabilities>[Memory;Foo]</Capabilities></message>");
		assertEquals(UnmarshalResult.Success, MessageBase.unmarshalMessage(data, new Ref<Integer>(0), data.length, received));
		InformationRequestMessage info = (InformationRequestMessage) received.value;

		InformationResponseMessage answer = new InformationResponseMessage(info, "", "", "details");
		// Of the requested capabilities [Memory;Foo], the response keeps only [Memory].
		assertEquals("[Memory]", answer.getString("Capabilities", null));
		assertEquals(3, answer.getRequestId());
		// In these two cases, success follows whether the last constructor argument is empty or
		// not.
		assertTrue(answer.isSuccess());
		assertFalse(new InformationResponseMessage(info, "", "", "").isSuccess());

		// A failure reply to an expression request still verifies on the receiving side
		byte[] failure = ExpressionResponseMessage.createFailureMessage(new ExpressionRequestMessage()).marshalMessage();
		assertEquals(UnmarshalResult.Success, MessageBase.unmarshalMessage(failure, new Ref<Integer>(0), failure.length, received));
		assertFalse(((ExpressionResponseMessage) received.value).isSuccess());

		TraceFileRequestMessage file = new TraceFileRequestMessage();
		assertTrue(new TraceFileResponseMessage(file, "trace.bin").isSuccess());
		assertFalse(new TraceFileResponseMessage(file, "").isSuccess());
		// A null filename counts as failure and is stored as an empty string.
		TraceFileResponseMessage none = new TraceFileResponseMessage(file, (String) null);
		assertFalse(none.isSuccess());
		assertEquals("", none.getString("Filename", null));
	}
}
