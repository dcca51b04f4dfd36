/*
 * Stand-in for the external trace viewer program, which can't be had here: the log, which every
 * thread writes to standard output and to the log file.
 */
package viewer.standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Each line goes to standard output and is appended to the log file named by the environment
 * variable VIEWER_STANDIN_LOG, else the system property viewer.standin.log, else
 * viewer-standin.log in the temporary folder.
 */
final class Log {
	/** Queued end of output for the writer thread; compared by identity. */
	private static final String END = new String("end");

	/**
	 * Lines for standard output. A thread of their own writes them, because the IDE never reads
	 * the program's output: once that pipe is full only this thread blocks, not the protocol.
	 */
	private static final BlockingQueue<String> lines = new LinkedBlockingQueue<>(10000);
	private static final Thread writer = new Thread(Log::writeLines, "stdout");
	private static PrintStream file;

	static {
		String path = System.getenv("VIEWER_STANDIN_LOG");
		if (path == null || path.isEmpty()) {
			path = System.getProperty("viewer.standin.log",
					Path.of(System.getProperty("java.io.tmpdir"), "viewer-standin.log").toString());
		}
		try {
			file = new PrintStream(new FileOutputStream(path, true), true, StandardCharsets.UTF_8);
		} catch (IOException e) {
			System.err.println("cannot open log file " + path + ": " + e.getMessage());
		}
		writer.setDaemon(true);
		writer.start();
	}

	/** Logs one line; safe to call from any thread. */
	static synchronized void line(String text) {
		lines.offer(text);
		if (file != null) {
			file.println(text);
		}
	}

	/** Gives the queued lines up to 2 s to reach standard output, then exits. */
	static void exit(int status) {
		lines.offer(END);
		try {
			writer.join(2000);
		} catch (InterruptedException e) {
			// Exit anyway
		}
		System.exit(status);
	}

	private static void writeLines() {
		try {
			for (String text; (text = lines.take()) != END;) {
				System.out.println(text);
				System.out.flush();
			}
		} catch (InterruptedException e) {
			// Daemon thread: ends with the program
		}
	}
}
