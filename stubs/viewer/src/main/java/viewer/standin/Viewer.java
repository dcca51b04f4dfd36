/*
 * Stand-in for the external trace viewer program, which can't be had here: takes the arguments
 * the plug-in launches the viewer with, connects to the plug-in's server and sends it the
 * requests read from standard input.
 */
package viewer.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;

/**
 * Usage: {@code tracealyzer [/api-port N] [trace file]}, then one command a line on standard
 * input: info, mem ADDRESS SIZE, expr EXPRESSION, trace [FILE NAME], test, quit.
 */
public final class Viewer {
	private static final String CAPABILITIES = "[Focus;Memory;Expression;TraceFile]";

	/** Thrown when a request gets no response; carries the line to print instead. */
	private static final class NoAnswer extends Exception {
		private static final long serialVersionUID = 1L;

		NoAnswer(String answer) {
			super(answer);
		}
	}

	public static void main(String[] args) {
		Log.line("started with args: " + String.join(" ", args));
		int port = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("/api-port")) {
				String value = i + 1 < args.length ? args[++i] : "";
				port = value.matches("\\d{1,5}") ? Integer.parseInt(value) : 0;
				if (port < 1 || port > 65535) {
					Log.line("bad /api-port value: " + value);
					Log.exit(2);
				}
			} else {
				Log.line(TraceFile.check(args[i]));
			}
		}

		Link link = Link.open(port, !stdinIsTerminal());
		if (link != null) {
			link.request("MT_INFO_REQ", "Capabilities", CAPABILITIES);
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
				String[] words = line.trim().split("\\s+", 2);
				if (!words[0].isEmpty()) {
					Log.line(answer(link, line, words[0], words.length > 1 ? words[1] : ""));
				}
			}
		} catch (IOException e) {
			// Taken as the end of input
		}
		if (link != null) {
			link.close();
		}
		Log.exit(0);
	}

	private static String answer(Link link, String line, String command, String rest) {
		String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		try {
			switch (command) {
				case "info":
					return info(link);
				case "mem":
					return args.length == 2 && args[1].matches("\\d{1,9}") ? mem(link, args[0], args[1]) : "usage: mem <address> <size>";
				case "expr":
					return rest.isEmpty() ? "usage: expr <expression>" : expr(link, rest);
				case "trace":
					return trace(link, rest);
				case "test":
					return test(link);
				default:
					return "unknown command: " + line;
			}
		} catch (NoAnswer e) {
			return e.getMessage();
		}
	}

	private static String info(Link link) throws NoAnswer {
		Map<String, String> reply = ask(link, "info", "MT_INFO_REQ", "Capabilities", CAPABILITIES);
		return !succeeded(reply) ? "info: failed"
				: "info: " + field(reply, "Information") + " " + field(reply, "Version") + " caps=" + field(reply, "Capabilities")
						+ " details=" + Link.oneLine("Details", field(reply, "Details"));
	}

	private static String mem(Link link, String address, String size) throws NoAnswer {
		Map<String, String> reply = ask(link, "mem", "MT_MEM_REQ", "Address", address, "Size", size);
		return "mem " + address + " " + size + ": "
				+ (succeeded(reply) ? Link.oneLine("Data", field(reply, "Data")).toUpperCase() : "failed");
	}

	private static String expr(Link link, String expression) throws NoAnswer {
		Map<String, String> reply = ask(link, "expr", "MT_EXPR_REQ", "Expression", expression);
		return "expr " + expression + (succeeded(reply) ? " = " + field(reply, "Value") : ": failed");
	}

	private static String trace(Link link, String filename) throws NoAnswer {
		Map<String, String> reply = ask(link, "trace", "MT_TRACE_FILE_REQ", "Filename", filename);
		String saved = field(reply, "Filename");
		return "trace: " + (succeeded(reply) && !saved.isEmpty() ? saved : "failed");
	}

	/**
	 * The server answers with every value reversed. The string and bytes make the request larger
	 * than the server's 1024-byte read buffer; the string also holds characters to escape.
	 */
	private static String test(Link link) throws NoAnswer {
		byte b = (byte) 0xA5;
		short s = -12345;
		int i = 123456789;
		long l = -1234567890123456789L;
		StringBuilder text = new StringBuilder();
		while (text.length() < 1150) {
			text.append("test <&> \"åäö\" € ").append(text.length()).append("; ");
		}
		byte[] bytes = new byte[40];
		byte[] reversed = new byte[bytes.length];
		for (int k = 0; k < bytes.length; k++) {
			bytes[k] = (byte) (k * 37 + 11);
			reversed[bytes.length - 1 - k] = bytes[k];
		}
		Map<String, String> reply = ask(link, "test", "MT_TEST_REQ", "Bool", "true", "Byte", Integer.toString(b & 0xFF),
				"Short", Short.toString(s), "Int", Integer.toString(i), "Long", Long.toString(l),
				"String", text.toString(), "Bytes", hex(bytes, System.lineSeparator()));

		Map<String, String> expected = new TreeMap<>(Map.of("Success", "true", "Bool", "false",
				"Byte", Integer.toString((byte) -b & 0xFF), "Short", Short.toString((short) -s),
				"Int", Integer.toString(-i), "Long", Long.toString(-l),
				"String", new StringBuilder(text).reverse().toString(), "Bytes", hex(reversed, "")));
		List<String> wrong = new ArrayList<>();
		expected.forEach((name, value) -> {
			String actual = Link.oneLine(name, field(reply, name));
			if (!actual.equals(value)) {
				wrong.add(name + "=" + (actual.length() > 40 ? actual.substring(0, 40) + "...(" + actual.length() + " chars)" : actual));
			}
		});
		return wrong.isEmpty() ? "test: ok" : "test: mismatch " + String.join(" ", wrong);
	}

	/** Sends a request and waits for its response. */
	private static Map<String, String> ask(Link link, String command, String type, String... fields) throws NoAnswer {
		Map<String, String> reply;
		try {
			reply = link == null ? null : link.request(type, fields).join();
		} catch (CompletionException e) {
			throw new NoAnswer(command + ": timeout");
		}
		if (reply == null) {
			throw new NoAnswer("not connected");
		}
		return reply;
	}

	private static boolean succeeded(Map<String, String> reply) {
		return Boolean.parseBoolean(reply.get("Success"));
	}

	private static String field(Map<String, String> reply, String name) {
		return reply.getOrDefault(name, "");
	}

	/** Uppercase hex with the separator after every 16 bytes, as the server writes it. */
	private static String hex(byte[] bytes, String separator) {
		StringBuilder hex = new StringBuilder();
		for (int k = 0; k < bytes.length; k++) {
			hex.append(k > 0 && k % 16 == 0 ? separator : "").append(String.format("%02X", bytes[k]));
		}
		return hex.toString();
	}

	/** Whether standard input is a terminal: /proc tells on Linux, elsewhere System.console() must do. */
	private static boolean stdinIsTerminal() {
		try {
			return Files.readSymbolicLink(Path.of("/proc/self/fd/0")).toString().matches("/dev/(pts/\\d+|tty.*)");
		} catch (Exception e) {
			return System.console() != null;
		}
	}
}
