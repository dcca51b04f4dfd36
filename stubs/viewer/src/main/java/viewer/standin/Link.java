/*
 * Stand-in for the external trace viewer program, which can't be had here: the socket connection
 * to the plug-in's server, which sends and receives its XML messages.
 */
package viewer.standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A message is {@code <message type="MT_...">} with one child element per field and nothing
 * between them, or {@code <message type="MT_..."/>} without fields; messages follow each other
 * on the socket with nothing in between.
 */
final class Link {
	private static final String START_TAG = "<message";
	private static final String END_TAG = "</message>";

	private final Socket socket;
	private final OutputStream out;
	private final DocumentBuilder parser;
	private final boolean exitOnDisconnect;
	private final AtomicLong nextRequestId = new AtomicLong(1);
	/** Requests waiting for their response, by RequestId. */
	private final Map<Long, CompletableFuture<Map<String, String>>> waiting = new ConcurrentHashMap<>();
	private volatile boolean connected = true;
	private volatile boolean closing;

	private Link(Socket socket, boolean exitOnDisconnect) throws Exception {
		this.socket = socket;
		this.out = socket.getOutputStream();
		this.exitOnDisconnect = exitOnDisconnect;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		parser = factory.newDocumentBuilder();
		// Bad messages throw; without this the parser also prints them on standard error
		parser.setErrorHandler(new DefaultHandler());
		socket.setTcpNoDelay(true);
		Thread reader = new Thread(this::read, "reader");
		reader.setDaemon(true);
		reader.start();
	}

	/** Connects to the loopback port, or with port 0 to the first server port that accepts; else null. */
	static Link open(int port, boolean exitOnDisconnect) {
		for (int p = port > 0 ? port : 25025; p <= (port > 0 ? port : 25525); p++) {
			try {
				Link link = new Link(new Socket(InetAddress.getLoopbackAddress(), p), exitOnDisconnect);
				Log.line("connected to port " + p);
				return link;
			} catch (Exception e) {
				// Nothing listens there
			}
		}
		Log.line("no server found");
		return null;
	}

	/**
	 * Sends a request with the next RequestId and the given name, value pairs. The returned future
	 * gets the response's fields, or null once disconnected, and fails after 60 s.
	 */
	CompletableFuture<Map<String, String>> request(String type, String... fields) {
		long id = nextRequestId.getAndIncrement();
		CompletableFuture<Map<String, String>> response = new CompletableFuture<>();
		waiting.put(id, response);
		response.whenComplete((reply, error) -> waiting.remove(id));
		try {
			send(type, Stream.concat(Stream.of("RequestId", Long.toString(id)), Arrays.stream(fields)).toArray(String[]::new));
		} catch (IOException e) {
			response.complete(null);
		}
		if (!connected) {
			response.complete(null);
		}
		return response.orTimeout(60, TimeUnit.SECONDS);
	}

	/** Sends a message with the given name, value pairs as its fields. */
	void send(String type, String... fields) throws IOException {
		StringBuilder xml = new StringBuilder(START_TAG).append(" type=\"").append(type).append("\">");
		for (int i = 0; i < fields.length; i += 2) {
			String text = fields[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			xml.append('<').append(fields[i]).append('>').append(text).append("</").append(fields[i]).append('>');
		}
		byte[] bytes = xml.append(END_TAG).toString().getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			out.write(bytes);
			out.flush();
		}
	}

	void close() {
		closing = true;
		try {
			socket.close();
		} catch (IOException e) {
			// Closed anyway
		}
	}

	/** Reader thread: cuts the incoming text into messages, however the reads split it. */
	private void read() {
		StringBuilder pending = new StringBuilder();
		char[] chunk = new char[4096];
		try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
			for (int count; (count = in.read(chunk)) >= 0;) {
				pending.append(chunk, 0, count);
				for (int end; (end = messageEnd(pending)) > 0;) {
					handle(pending.substring(0, end));
					pending.delete(0, end);
				}
			}
		} catch (IOException e) {
			// Closed by either side
		}
		connected = false;
		if (!closing) {
			Log.line("disconnected");
			waiting.values().forEach(response -> response.complete(null));
			if (exitOnDisconnect) {
				Log.exit(0);
			}
		}
	}

	/** Where the first complete message in the text ends, or 0 if none is complete yet. */
	private static int messageEnd(StringBuilder text) {
		int start = text.indexOf(START_TAG);
		int tagEnd = start < 0 ? -1 : text.indexOf(">", start);
		if (tagEnd < 0) {
			return 0;
		}
		if (text.charAt(tagEnd - 1) == '/') {
			return tagEnd + 1;
		}
		int end = text.indexOf(END_TAG, tagEnd);
		return end < 0 ? 0 : end + END_TAG.length();
	}

	/** Logs a message (text before it is ignored), answers a ping, hands a response to its request. */
	private void handle(String xml) {
		String type;
		Map<String, String> fields = new TreeMap<>();
		try {
			String text = xml.substring(xml.indexOf(START_TAG));
			Element message = parser.parse(new InputSource(new StringReader(text))).getDocumentElement();
			type = message.getAttribute("type");
			for (Node child = message.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					fields.put(child.getNodeName(), child.getTextContent());
				}
			}
		} catch (Exception e) {
			Log.line("bad message: " + oneLine("", xml));
			return;
		}
		StringBuilder line = new StringBuilder("received ").append(type);
		fields.forEach((name, value) -> line.append(' ').append(name).append('=').append(oneLine(name, value)));
		Log.line(line.toString());

		if (type.equals("MT_PING") && Boolean.parseBoolean(fields.get("IsPing"))) {
			try {
				send("MT_PING", "IsPing", "false", "IsPong", "true");
			} catch (IOException e) {
				// The read loop notices the broken connection
			}
		} else if (type.equals("MT_FOCUS")) {
			Log.line("focus");
		} else if (type.equals("MT_INFO_RESP")) {
			Log.line("information: " + fields.get("Information") + " " + fields.get("Version")
					+ " caps=" + fields.get("Capabilities"));
		} else if (type.equals("MT_TRACE_FILE_RESP") && "-1".equals(fields.get("RequestId"))) {
			String filename = fields.getOrDefault("Filename", "");
			Log.line("trace file message: " + filename);
			Log.line(TraceFile.check(filename));
		}
		if (type.endsWith("_RESP")) {
			try {
				CompletableFuture<Map<String, String>> response = waiting.get(Long.parseLong(fields.get("RequestId")));
				if (response != null) {
					response.complete(fields);
				}
			} catch (NumberFormatException e) {
				// No request to answer
			}
		}
	}

	/** Hex data without its line breaks, other text with each line break shown as " | ". */
	static String oneLine(String name, String value) {
		if (name.equals("Data") || name.equals("Bytes")) {
			return value.replaceAll("\\s+", "");
		}
		return value.replaceAll("\r?\n", " | ");
	}
}
