/*
 * Runs the real Connection server on loopback and talks to it through one raw socket, writing XML
 * messages as the viewer does and parsing the replies. The connect method starts the server, waits
 * until it listens, starts the simulated board that answers expression and memory requests, and
 * then opens the client. The received buffer carries bytes that have been read but not yet used
 * from one read to the next and from test to test. The lastRequestId counter keeps request ids
 * unique for the whole class. Replies are matched to requests by those ids.
 */
package com.nornevo.tracealyzer.communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.nornevo.tracealyzer.TestSupport;
import com.nornevo.tracealyzer.TestSupport.DecliningHandler;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.stubs.board.SimulatedBoard;
import com.nornevo.tracealyzer.util.ByteHelper;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A running Connection on loopback, talked to as the viewer does. The server serves one client at
 * a time and notices a closed one only after a long timeout, so all tests share one client; the
 * test that stops the server runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionTest {

	/**
	 * Incoming text is cut into messages at each occurrence of this closing tag, in both readUntil
	 * and message.
	 */
	private static final String END_TAG = "</message>";
	private static final String PONG = "<IsPong>true</IsPong>";

	private static Preferences preferences;
	private static Connection connection;
	private static SimulatedBoard board;
	private static Socket client;
	/**
	 * Holds bytes read from the socket that are not yet part of a returned message. Whatever
	 * arrives after the message that matched the marker stays here for the next readUntil, even in
	 * a later test.
	 */
	private static final StringBuilder received = new StringBuilder();
	/**
	 * Each request increments this before use, so the first id is 1 and no two requests in the
	 * class share an id. response relies on that to pick the right reply.
	 */
	private static long lastRequestId;

	@BeforeAll
	static void connect() throws Exception {
		preferences = TestSupport.preferences();
		// Major version 4 is the value under which the server listens; the last test shows that 3
		// stops it.
		preferences.setTracealyzerMajorVersion(4);
		connection = Connection.getInstance();
		connection.start();
		// Connecting any earlier could use port 0, which is what getLocalPort reports while the
		// server is stopped.
		TestSupport.await(() -> connection.getCurrentState() == ConnectionState.WAITING, "the server to listen");
		board = TestSupport.startBoard();
		client = new Socket(InetAddress.getLoopbackAddress(), connection.getLocalPort());
		client.setTcpNoDelay(true);
		// A read blocks for at most 100 ms and then throws SocketTimeoutException, which readUntil
		// catches so that it can check its own deadline.
		client.setSoTimeout(100);
	}

	@AfterAll
	static void disconnect() throws IOException {
		client.close();
		// All tests share one JVM and one Preferences instance, so the version is set back before
		// the server is stopped.
		preferences.setTracealyzerMajorVersion(3);
		connection.stop();
		TestSupport.await(() -> connection.getCurrentState() == ConnectionState.STOPPED, "the server to stop");
		SimulatedBoard.stop();
	}

	/** A message as the viewer writes it: field elements with nothing between them. */
	private static String message(String type, Object... fields) {
		// Fields come as name and value pairs, so an odd count would throw at fields[i + 1]. For
		// example, message("MT_PING", "IsPing", true) gives <message
		// type="MT_PING"><IsPing>true</IsPing></message>.
		StringBuilder xml = new StringBuilder("<message type=\"").append(type).append("\">");
		for (int i = 0; i < fields.length; i += 2) {
			xml.append('<').append(fields[i]).append('>').append(fields[i + 1]).append("</").append(fields[i]).append('>');
		}
		return xml.append(END_TAG).toString();
	}

	private static void send(String text) throws IOException {
		client.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The messages received up to and including the first one that contains the marker. */
	private static List<String> readUntil(String marker) throws IOException {
		List<String> messages = new ArrayList<String>();
		long deadline = System.currentTimeMillis() + TestSupport.TIMEOUT_MS;
		byte[] chunk = new byte[4096];
		while (true) {
			// Messages already buffered are split off first. The socket is read only when no
			// complete message is left, and the deadline is checked only then.
			int end = received.indexOf(END_TAG);
			if (end >= 0) {
				messages.add(received.substring(0, end + END_TAG.length()));
				received.delete(0, end + END_TAG.length());
				if (messages.get(messages.size() - 1).contains(marker)) {
					return messages;
				}
			} else if (System.currentTimeMillis() > deadline) {
				// fail always throws; the return only satisfies the compiler through fail's
				// generic return type.
				return fail("No message with " + marker + " after " + messages);
			} else {
				try {
					int count = client.getInputStream().read(chunk);
					// A count of -1 means the server has closed its end of the stream.
					if (count < 0) {
						return fail("The server closed the connection");
					}
					// ISO-8859-1 turns each byte into exactly one char, so a multi-byte character
					// split across two reads joins up again later without loss.
					received.append(new String(chunk, 0, count, StandardCharsets.ISO_8859_1));
				} catch (SocketTimeoutException e) {
					// Poll again until the deadline.
				}
			}
		}
	}

	private static String requestIdElement(long id) {
		return "<RequestId>" + id + "</RequestId>";
	}

	/** The type and the fields of the response to the request. */
	private static Map<String, String> response(long id) throws Exception {
		// The marker includes the closing tag, so id 1 does not match <RequestId>10</RequestId>.
		// Messages that arrive before the reply, such as pongs, are dropped.
		List<String> messages = readUntil(requestIdElement(id));
		String xml = messages.get(messages.size() - 1);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("type", root.getAttribute("type"));
		// Only the direct children of the root are walked. Any text between elements would be
		// stored under the key "#text", and it does no harm there.
		for (Node field = root.getFirstChild(); field != null; field = field.getNextSibling()) {
			fields.put(field.getNodeName(), field.getTextContent());
		}
		return fields;
	}

	private static String ping() {
		return message("MT_PING", "IsPing", true, "IsPong", false);
	}

	private static String digits(int length) {
		// The digits are repeated often enough and then cut to length. For example, digits(25)
		// repeats them 3 times, which gives 30 chars, and keeps the first 25.
		return "0123456789".repeat(length / 10 + 1).substring(0, length);
	}

	private static String testRequest(long id, String text) {
		// The server's reply flips Bool, negates Int and reverses both String and Bytes, as
		// assertReversed checks.
		return message("MT_TEST_REQ", "RequestId", id, "Bool", true, "Byte", 7, "Short", -300, "Int", 123456,
				"Long", -9876543210L, "String", text, "Bytes", "00 01 7F 80 FF");
	}

	private static void assertReversed(long id, String text) throws Exception {
		Map<String, String> answer = response(id);
		assertEquals("MT_TEST_RESP", answer.get("type"));
		assertEquals("true", answer.get("Success"));
		assertEquals("false", answer.get("Bool"));
		assertEquals("-123456", answer.get("Int"));
		assertEquals(new StringBuilder(text).reverse().toString(), answer.get("String"));
		// The bytes 00 01 7F 80 FF reversed give FF 80 7F 01 00.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0x80, 0x7F, 1, 0 }, ByteHelper.unmarshalByteArray(answer.get("Bytes")));
	}

	private static Map<String, String> expression(String expression) throws Exception {
		long id = ++lastRequestId;
		send(message("MT_EXPR_REQ", "RequestId", id, "Expression", expression));
		return response(id);
	}

	private static Map<String, String> memory(String address, int size) throws Exception {
		long id = ++lastRequestId;
		send(message("MT_MEM_REQ", "RequestId", id, "Address", address, "Size", size));
		return response(id);
	}

	@Test
	void pingIsAnsweredWithPong() throws Exception {
		send(ping());
		readUntil(PONG);
	}

	@Test
	void testRequestLongerThanTheReadBufferIsAnsweredReversed() throws Exception {
		long id = ++lastRequestId;
		// 1500 characters are more than the server's read buffer holds, so the request can be
		// decoded only by joining several reads.
		String text = digits(1500);
		send(testRequest(id, text));
		assertReversed(id, text);
	}

	@Test
	void twoRequestsInOneWriteAreBothAnswered() throws Exception {
		// Together they fit one read of the 1024-byte buffer; the second starts past its middle.
		long first = ++lastRequestId;
		long second = ++lastRequestId;
		String text = digits(250);
		send(testRequest(first, text) + testRequest(second, text));
		assertReversed(first, text);
		assertReversed(second, text);
	}

	@Test
	void requestWrittenInTwoPartsIsAnsweredOnce() throws Exception {
		long id = ++lastRequestId;
		String text = digits(100);
		String request = testRequest(id, text);
		// The request is all ASCII, so half of its characters is also half of its bytes.
		send(request.substring(0, request.length() / 2));
		// Long enough for the server to read the first part on its own.
		Thread.sleep(300);
		send(request.substring(request.length() / 2));
		assertReversed(id, text);

		// The ping acts as a fence. Everything the server sent before the pong is read, and none
		// of it may carry the id a second time.
		send(ping());
		assertTrue(readUntil(PONG).stream().noneMatch(m -> m.contains(requestIdElement(id))), "answered twice");
	}

	@Test
	void expressionRequestsAreEvaluatedOnTheBoard() throws Exception {
		// The values are those of the sample target. The unknown symbol and the empty expression
		// both get replies with Success false rather than no reply at all.
		Map<String, String> size = expression("sizeof(*RecorderDataPtr)");
		assertEquals("true", size.get("Success"));
		assertEquals("128", size.get("Value"));
		assertEquals("false", expression("noSuchSymbol").get("Success"));
		assertEquals("false", expression("").get("Success"));
		// Evaluating on a running board must leave it running afterwards.
		assertFalse(board.isSuspended());
	}

	@Test
	void memoryRequestsAreAnsweredWithTheTargetsBytes() throws Exception {
		Map<String, String> recorder = memory("0x20000100", 128);
		assertEquals("true", recorder.get("Success"));
		// The reply's bytes are compared with the simulated target's memory read directly, not
		// with fixed values.
		assertArrayEquals(board.getTarget().read(0x20000100L, 128), ByteHelper.unmarshalByteArray(recorder.get("Data")));
		// This address lies outside the target's memory, so the read fails.
		assertEquals("false", memory("0x30000000", 4).get("Success"));
		assertFalse(board.isSuspended());
	}

	@Test
	void memoryRequestOnARunningBoardAsksTheHandlerWhenSuspendIsNotAutomatic() throws Exception {
		DecliningHandler handler = new DecliningHandler();
		preferences.setAutoSuspendTarget(false);
		connection.setMessageHandler(handler);
		// The finally block restores the handler and automatic suspend, so later tests in the
		// shared JVM see the defaults these tests expect.
		try {
			assertEquals("false", memory("0x20000004", 4).get("Success"));
		} finally {
			connection.setMessageHandler(null);
			preferences.setAutoSuspendTarget(true);
		}
		// The handler is asked exactly once, and its No answer fails the request without
		// suspending the board.
		handler.assertAsked(1);
		assertFalse(board.isSuspended());
	}

	@Test
	void answeredRequestIsNoLongerPending() throws Exception {
		TestRequestMessage request = new TestRequestMessage(true, (byte) 1, (short) 2, 3, 4L, "pending", new byte[] { 5 });
		// enqueueMessage sends a request from the server to the client. The marker matches the
		// request's quoted type attribute.
		connection.enqueueMessage(request);
		readUntil("\"MT_TEST_REQ\"");
		// The client answers with the reversed response, and the test polls until the server has
		// taken it.
		client.getOutputStream().write(TestResponseMessage.createReverseResponse(request).marshalMessage());
		TestSupport.await(() -> connection.tryGetMessage(TestResponseMessage.class) != null, "the response");

		// A request id that still waits for its response is turned away
		connection.enqueueMessage(request);
		// This returns only if the request is sent again. A request whose id was still pending
		// would not be sent, and readUntil would then fail at its deadline.
		readUntil("\"MT_TEST_REQ\"");
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void versionPreferenceStopsAndStartsTheServer() {
		// The port is kept so that refuses can prove the listening socket is really closed, not
		// only that the state has changed.
		int port = connection.getLocalPort();
		preferences.setTracealyzerMajorVersion(3);
		preferences.notifyObservers();
		TestSupport.await(() -> connection.getCurrentState() == ConnectionState.STOPPED && refuses(port), "the server to stop");
		assertEquals(0, connection.getLocalPort());

		preferences.setTracealyzerMajorVersion(4);
		preferences.notifyObservers();
		TestSupport.await(() -> connection.getCurrentState() == ConnectionState.WAITING, "the server to listen again");
		assertTrue(connection.getLocalPort() > 0);

		// Off and at once on again: the stopped thread ends, one server thread runs on
		preferences.setTracealyzerMajorVersion(3);
		preferences.notifyObservers();
		preferences.setTracealyzerMajorVersion(4);
		preferences.notifyObservers();
		// The count is taken right away, with no wait, so the quick off and on must never leave
		// two threads with this name alive at once.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ConnectionThread")).count());
		TestSupport.await(() -> connection.getCurrentState() == ConnectionState.WAITING, "the server to listen once more");
	}

	private static boolean refuses(int port) {
		// Any IOException counts as refused. A connection that does succeed is closed at once by
		// try-with-resources.
		try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
