/*
 * Stand-in for the external trace viewer program, which can't be had here: "opens" a trace file
 * by checking the markers the plug-in's trace file reader puts around the trace data.
 */
package viewer.standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

final class TraceFile {
	private static final byte[] START_MARKERS = { 0x01, 0x02, 0x03, 0x04, 0x71, 0x72, 0x73, 0x74,
			(byte) 0xf1, (byte) 0xf2, (byte) 0xf3, (byte) 0xf4 };
	private static final byte[] END_MARKERS = { 0x0A, 0x0B, 0x0C, 0x0D, 0x71, 0x72, 0x73, 0x74,
			(byte) 0xf1, (byte) 0xf2, (byte) 0xf3, (byte) 0xf4 };

	/** Gives the line to log: "opened PATH, N bytes", or "trace file PATH: PROBLEM". */
	static String check(String path) {
		byte[] data;
		try {
			if (path.isEmpty() || !Files.exists(Path.of(path))) {
				return "trace file " + path + ": missing";
			}
			data = Files.readAllBytes(Path.of(path));
		} catch (Exception e) {
			return "trace file " + path + ": unreadable (" + e.getClass().getSimpleName() + ")";
		}
		if (!matches(data, 0, START_MARKERS)) {
			return "trace file " + path + ": bad start markers";
		}
		if (!matches(data, data.length - END_MARKERS.length, END_MARKERS)) {
			return "trace file " + path + ": bad end markers";
		}
		return "opened " + path + ", " + data.length + " bytes";
	}

	private static boolean matches(byte[] data, int offset, byte[] markers) {
		return offset >= 0 && offset + markers.length <= data.length
				&& Arrays.equals(data, offset, offset + markers.length, markers, 0, markers.length);
	}
}
