/*
 * Runs the assembled IDE through an ordered series of steps, each relying on the state the earlier
 * ones leave behind: the server's port, preferences, the running simulated board and a viewer that
 * is already open. The per-class lifecycle lets start() keep the recorder buffer's address and
 * bytes from the sample target in instance fields, and test 1 stores the port that tests 6, 7 and
 * 12 connect to or look for. Every step talks to the IDE through Ide's send and reply calls and
 * finds new dialogs in ide.dialogs from a size noted beforehand. Steps that change a preference
 * set it back at the end, so that later steps see the usual setup.
 */
package com.nornevo.tracealyzer.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevo.tracealyzer.stubs.board.TargetDescription;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs that need the workbench, run in the assembled IDE with the simulated board and the
 * viewer stand-in, one after the other as a user would do them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IdeTest {

	/**
	 * Driver verb plus the common id prefix; appending a short name such as saveTrace gives the
	 * full id that the driver hands to the handler service.
	 */
	private static final String COMMANDS = "command com.nornevo.tracealyzer.ui.commands.";
	private static final Path TRACES = Ide.TRACES;

	private Ide ide;
	/**
	 * Set by the first test and re-read after the server restarts; later steps compare it with the
	 * viewer's arguments and pass it to a hand-started viewer.
	 */
	private int port;
	private long recorderAddress;
	private byte[] recorderData;

	@BeforeAll
	void start() throws Exception {
		TargetDescription target = TargetDescription.loadSample();
		// The pointer symbol's value is the address of the recorder buffer, and the buffer
		// symbol's size says how many bytes to read, so recorderData is what every saved trace
		// must hold byte for byte.
		recorderAddress = target.readValue(target.getSymbol("RecorderDataPtr"));
		recorderData = target.read(recorderAddress, target.getSymbol("RecorderData").size());
		// The IDE is built only after the target is read, so if reading fails no IDE is left to
		// close.
		ide = new Ide();
	}

	@AfterAll
	void stop() throws Exception {
		// ide is still null when the Ide constructor threw, and stop() then has nothing to close.
		if (ide != null) {
			ide.close();
		}
	}

	private String server() throws InterruptedException {
		// The reply has the form "<state> <port>", for example "WAITING 25030", taken from the
		// connection's current state and local port.
		return ide.reply("server", "server ");
	}

	/** The view's rows by title: details | type (1 plain, 2 warning, 3 error) | icon | link. */
	private Map<String, String> rows() throws InterruptedException {
		Map<String, String> rows = new HashMap<String, String>();
		for (String line : ide.send("rows")) {
			// Splitting at the first " | " only makes the title the key and keeps the other four
			// cells as one value, e.g. "row Suspend Allowed | Yes | 1 | false | null" gives
			// "Suspend Allowed" -> "Yes | 1 | false | null".
			String[] cells = line.substring("row ".length()).split(" \\| ", 2);
			rows.put(cells[0], cells[1]);
		}
		return rows;
	}

	private void assertRow(String title, String start) throws Exception {
		// A missing row counts as "" and keeps the wait going instead of failing, and the prefix
		// match lets callers ignore the later cells.
		assertTrue(Ide.waitFor(30, () -> rows().getOrDefault(title, "").startsWith(start)), () -> title + " row is not '" + start + "'");
	}

	private void assertBoardRunning() throws Exception {
		assertTrue(Ide.waitFor(10, () -> ide.reply("boardstate", "board ").startsWith("running")), "the board is not running");
	}

	private static List<String> traces() {
		// Gives bare file names, so callers compare them with getFileName() of a saved path.
		return List.of(TRACES.toFile().list());
	}

	private boolean viewerLogged(String text) throws Exception {
		// The whole log is read again on each poll, and the text may match any earlier line, so
		// callers look for text that only the current step writes.
		return Ide.waitFor(30, () -> Ide.read(Ide.VIEWER_LOG).contains(text));
	}

	private void waitForFreeServer() throws Exception {
		// The server notices a viewer that has gone only after its 30 s message timeout.
		assertTrue(Ide.waitFor(60, () -> server().startsWith("WAITING")), "the server does not wait for a viewer");
	}

	@Test
	@Order(1)
	void pluginStartRunsTheServerFromViewerVersionFour() throws Exception {
		// Both plugin bundles have to be active before the server's state means anything.
		assertEquals(List.of("bundle com.nornevo.tracealyzer.core active", "bundle com.nornevo.tracealyzer.ui active"),
				ide.send("bundles com.nornevo.tracealyzer.core com.nornevo.tracealyzer.ui"));
		String[] server = server().split(" ");
		assertEquals("WAITING", server[0]);
		port = Integer.parseInt(server[1]);
		// The server is expected to pick its port from the range 25025 to 25525.
		assertTrue(port >= 25025 && port <= 25525, "port " + port);

		ide.send("version 3");
		// Viewer major version 3 stops the server, which then reports port 0.
		assertTrue(Ide.waitFor(10, () -> server().equals("STOPPED 0")), "the server runs for viewer version 3");
		ide.send("version 4");
		waitForFreeServer();
		// The restarted server may have bound a different port, so the stored one is refreshed for
		// the later steps.
		port = Integer.parseInt(server().split(" ")[1]);
	}

	@Test
	@Order(2)
	void viewListsRowsWithStatusIconsAndLinks() throws Exception {
		assertEquals(List.of("view Tracealyzer/Tracealyzer"), ide.send("viewlist"));
		ide.send("view");
		// The first check polls, so it tolerates rows that show up only after the view opens; the
		// checks after it read one snapshot.
		assertRow("Nornevo Trace", "Unable to find valid Nornevo Trace files | 3 | true | Learn more");
		Map<String, String> rows = rows();
		// A trailing empty cell means an empty link title, while "null" means the row has no link
		// at all.
		assertEquals("No debug context found | 2 | true | ", rows.get("Context Manager"));
		assertEquals("Yes | 1 | false | null", rows.get("Suspend Allowed"));
		assertEquals(Ide.VIEWER + " | 1 | false | null", rows.get("Tracealyzer Path"));
		// The endianness row is there in debug mode only, which the test's home folder turns on.
		assertEquals("Little Endian | 1 | false | null", rows.get("Target Endianness"));
		assertTrue(rows.keySet().containsAll(List.of("Trace File Reader", "Memory Reader", "Expression Reader", "Web Helper")), rows::toString);

		// Redrawing the rows moves their links and adds no more editors
		String editors = ide.reply("editors", "editors ");
		// Changing a preference makes observers redraw the rows; the editor count read before and
		// after must be the same.
		ide.send("pref autoSuspend true");
		assertEquals(editors, ide.reply("editors", "editors "));
	}

	@Test
	@Order(3)
	void menuCommandsAndTheViewLinkOpenTheBrowser() throws Exception {
		// Separators are left out of the listing, and every item must already be enabled without a
		// board session.
		assertEquals(List.of("item Save Trace enabled=true", "item Launch Tracealyzer enabled=true", "item Preferences... enabled=true",
				"item Web Site enabled=true", "item Download Tracealyzer enabled=true"), ide.send("menu Tracealyzer"));
		// The view's link plus the two menu commands make three browser calls, and the test waits
		// for all three log lines.
		ide.send("link");
		ide.send(COMMANDS + "webSite");
		ide.send(COMMANDS + "download");
		// The browser support runs "firefox <url>", or "firefox -remote openURL(<url>)" once it has started one
		assertTrue(Ide.waitFor(30, () -> Ide.read(Ide.BROWSER_LOG).lines().count() >= 3), () -> "browser calls: " + Ide.read(Ide.BROWSER_LOG));
		// The regex strips the remote-call wrapper so both call forms compare alike, and sorting
		// removes the order in which the asynchronous calls finished.
		assertEquals(List.of("http://docs.example/FreeRTOS/manual/Recorder.html#Trace_Recorder_Library_Snapshot_Mode",
				"http://www.acme.example/", "http://www.acme.example/download"),
				Ide.read(Ide.BROWSER_LOG).lines().map(l -> l.replaceAll("^-remote openURL\\((.*)\\)$", "$1")).sorted().toList());
	}

	@Test
	@Order(4)
	void verifySettingsSaveAndLaunchReportFailuresInDialogs() throws Exception {
		// Dialogs are only ever appended, so counting from this index picks out just the dialogs
		// this action opens.
		int from = ide.dialogs.size();
		ide.send("action Verify Settings");
		ide.dialog(from, "Unable to find valid FreeRTOS files");
		ide.dialog(from, "Unable to find valid Nornevo Trace files");

		from = ide.dialogs.size();
		ide.send(COMMANDS + "saveTrace");
		assertEquals("dialog Save Trace Error | Unable to find valid Nornevo Trace files | OK", ide.dialog(from, "Save Trace"));

		// This path does not exist; it also stays in the list of earlier paths that test 11 finds
		// among the combo items.
		ide.send("pref path " + Ide.DIR.resolve("no-viewer"));
		from = ide.dialogs.size();
		ide.send("action Verify Settings");
		ide.dialog(from, "Tracealyzer Error | Unable to find Tracealyzer application");
		from = ide.dialogs.size();
		ide.send("action Launch Tracealyzer");
		ide.dialog(from, "Error | The Tracealyzer path is not valid");
		// Restores the working path for the steps that launch the viewer.
		ide.send("pref path " + Ide.VIEWER);
	}

	@Test
	@Order(5)
	void simulatedBoardSessionAndSampleProjectPassTheChecks() throws Exception {
		ide.send("board");
		// The row text changes once the board's debug session is the current context.
		assertRow("Context Manager", "Context for Session ");
		assertTrue(rows().get("Context Manager").contains("(com.nornevo.tracealyzer.stubs.board) | 1 | false"));
		assertBoardRunning();

		int from = ide.dialogs.size();
		ide.send("action Verify Settings");
		assertRow("Nornevo Trace", "Nornevo Trace setup verified | 1 | false | ");
		// Save Trace checks the setup, and its trace reader checks it again from that check's callback
		assertEquals(List.of("check true"), ide.send("checktwice"));
		// Gives any late dialog time to show up before the test asserts that none did.
		Thread.sleep(2000);
		assertEquals(List.of(), ide.dialogs.subList(from, ide.dialogs.size()));
	}

	@Test
	@Order(6)
	void viewerStartedByHandReadsTheBoardThroughTheServer() throws Exception {
		Path log = Ide.DIR.resolve("hand.log");
		// The viewer's own log goes to a separate file, so Ide.VIEWER_LOG stays free for the count
		// of starts in test 8.
		ProcessBuilder builder = new ProcessBuilder(Ide.VIEWER.toString(), "/api-port", Integer.toString(port)).redirectErrorStream(true);
		builder.environment().put("VIEWER_STANDIN_LOG", log.toString());
		Process viewer = builder.start();
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		// A daemon thread copies the viewer's merged output into a queue, so answer() can wait
		// with a timeout without blocking on the stream.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(viewer.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(lines::add));
		reader.setDaemon(true);
		reader.start();
		PrintWriter stdin = new PrintWriter(viewer.getOutputStream(), true, StandardCharsets.UTF_8);
		Map<String, String> answers = new HashMap<String, String>();
		String address = "0x" + Long.toHexString(recorderAddress);
		// Each request is answered before the next one is sent, so every answer belongs to its own
		// request.
		for (String request : List.of("info", "test", "expr RecorderDataPtr", "expr sizeof(*RecorderDataPtr)", "mem " + address + " 16",
				"expr NoSuchSymbol", "trace")) {
			stdin.println(request);
			answers.put(request, answer(lines, request));
		}
		assertTrue(answers.get("info").startsWith("info: com.nornevo.tracealyzer.core 1.0.0 caps=[Focus;Memory;Expression;TraceFile]"), answers::toString);
		assertEquals("test: ok", answers.get("test"));
		// The expression value comes back in decimal and must equal the pointer value read from
		// the target description.
		assertEquals("expr RecorderDataPtr = " + recorderAddress, answers.get("expr RecorderDataPtr"));
		assertEquals("expr sizeof(*RecorderDataPtr) = " + recorderData.length, answers.get("expr sizeof(*RecorderDataPtr)"));
		// The memory answer is the first 16 bytes in uppercase hex, without separators.
		assertEquals("mem " + address + " 16: " + HexFormat.of().withUpperCase().formatHex(recorderData, 0, 16), answers.get("mem " + address + " 16"));
		assertTrue(answers.get("expr NoSuchSymbol").endsWith("failed"), answers::toString);
		// The trace answer names the file the viewer wrote; its bytes must be the whole recorder
		// buffer.
		Path written = Paths.get(answers.get("trace").substring("trace: ".length()));
		assertArrayEquals(recorderData, Files.readAllBytes(written));
		assertBoardRunning();

		// While the viewer runs and talks messages, a saved trace is handed over by message
		int from = ide.dialogs.size();
		ide.send(COMMANDS + "saveTrace");
		ide.dialog(from, "Save Trace Success");
		assertTrue(Ide.waitFor(30, () -> Ide.read(log).contains("trace file message: ")), () -> Ide.read(log));
		assertTrue(Ide.read(log).contains(", " + recorderData.length + " bytes"), () -> Ide.read(log));
		// A viewer is already running, so launching only brings it into focus.
		ide.send(COMMANDS + "launch");
		assertTrue(Ide.waitFor(30, () -> Ide.read(log).contains("focus")), () -> Ide.read(log));

		// With automatic suspend off, the viewer's memory request asks the user first
		ide.send("pref autoSuspend false");
		// With "no", the suspend question gets its second button, so the memory read fails and the
		// board keeps running.
		ide.send("answer no");
		from = ide.dialogs.size();
		stdin.println("mem " + address + " 16");
		assertTrue(ide.dialog(from, "Confirm Suspend").contains("Target is currently running, should it be suspended?"));
		assertEquals("mem " + address + " 16: failed", answer(lines, "mem"));
		assertBoardRunning();
		ide.send("answer yes");
		ide.send("pref autoSuspend true");
		// The viewer quits and leaves the server; test 7 waits until the server is free again.
		stdin.println("quit");
		assertTrue(viewer.waitFor(30, TimeUnit.SECONDS));
	}

	/** The stand-in's answer line to a request: the lines between are its log. */
	private static String answer(BlockingQueue<String> lines, String request) throws InterruptedException {
		// Only the verb is matched, e.g. "mem 0x20000000 16" gives "mem", which matches the answer
		// line "mem 0x20000000 16: ...".
		String command = request.split(" ")[0];
		long end = System.currentTimeMillis() + 60000;
		// Polls stop on a 60-second gap with no output or once the overall 60-second deadline has
		// passed; lines that do not match are log lines and are dropped.
		for (String line = lines.poll(60, TimeUnit.SECONDS); line != null && System.currentTimeMillis() < end; line = lines.poll(60, TimeUnit.SECONDS)) {
			// The "trace file" exclusion stops a log line about a file message from being taken as
			// the answer to "trace".
			if (line.startsWith(command + ":") || (line.startsWith(command + " ") && !line.startsWith("trace file"))) {
				return line;
			}
		}
		throw new AssertionError("no answer to " + request);
	}

	@Test
	@Order(7)
	void saveTraceWritesTheRecorderBufferAndStartsTheViewerWithIt() throws Exception {
		// The hand-started viewer has quit, and Save Trace can only start a viewer once the server
		// waits again.
		waitForFreeServer();
		List<String> before = traces();
		int from = ide.dialogs.size();
		ide.send("action Save Trace");
		String success = ide.dialog(from, "Save Trace Success");
		// The success message quotes the file path between single quotes, so the second piece of
		// the split is the path.
		Path file = Paths.get(success.split("'")[1]);
		assertEquals(TRACES, file.getParent());
		assertFalse(before.contains(file.getFileName().toString()));
		// The name is a date and time with dots between hours, minutes and seconds, then a numeric
		// suffix and ".bin".
		assertTrue(file.getFileName().toString().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d+\\.bin"), file::toString);
		assertArrayEquals(recorderData, Files.readAllBytes(file));
		assertBoardRunning();
		assertTrue(viewerLogged("information: com.nornevo.tracealyzer.core 1.0.0"), () -> Ide.read(Ide.VIEWER_LOG));
		String log = Ide.read(Ide.VIEWER_LOG);
		assertTrue(log.contains("started with args: /api-port " + port + " " + file), log);
		assertTrue(log.contains("opened " + file + ", " + recorderData.length + " bytes"), log);
		assertTrue(log.contains("connected to port " + port), log);
	}

	@Test
	@Order(8)
	void launchWhileTheViewerRunsFocusesIt() throws Exception {
		// Focus lines are counted before and after because the log still holds lines from earlier
		// steps.
		long focus = Ide.read(Ide.VIEWER_LOG).lines().filter(l -> l.endsWith("focus")).count();
		int from = ide.dialogs.size();
		ide.send(COMMANDS + "launch");
		ide.send("action Launch Tracealyzer");
		assertTrue(Ide.waitFor(30, () -> Ide.read(Ide.VIEWER_LOG).lines().filter(l -> l.endsWith("focus")).count() == focus + 2),
				() -> Ide.read(Ide.VIEWER_LOG));
		// One start line in total shows that neither launch started a second viewer.
		assertEquals(1, Ide.read(Ide.VIEWER_LOG).lines().filter(l -> l.contains("started with args")).count());
		assertEquals(List.of(), ide.dialogs.subList(from, ide.dialogs.size()));
	}

	@Test
	@Order(9)
	void saveTraceAsksBeforeSuspendingWhenAutomaticSuspendIsOff() throws Exception {
		ide.send("pref autoSuspend false");
		// A non-empty filename preference makes the trace go to a fixed file name inside the trace
		// directory.
		ide.send("pref filename mytrace");
		ide.send("answer no");
		int from = ide.dialogs.size();
		ide.send(COMMANDS + "saveTrace");
		// With "no", the second button, Cancel, is pressed, and no file may appear.
		assertTrue(ide.dialog(from, "Confirm Suspend").endsWith("| Cancel"));
		Thread.sleep(2000);
		assertFalse(Files.exists(TRACES.resolve("mytrace.bin")));
		assertBoardRunning();

		ide.send("answer yes");
		from = ide.dialogs.size();
		ide.send(COMMANDS + "saveTrace");
		assertTrue(ide.dialog(from, "Confirm Suspend").endsWith("| OK"));
		ide.dialog(from, "Save Trace Success");
		// The viewer started in test 7 still runs, so the new trace reaches it as a message
		// instead of a new process.
		assertTrue(viewerLogged("trace file message: " + TRACES.resolve("mytrace.bin")), () -> Ide.read(Ide.VIEWER_LOG));
		assertArrayEquals(recorderData, Files.readAllBytes(TRACES.resolve("mytrace.bin")));
		assertBoardRunning();
		ide.send("pref autoSuspend true");
		// The empty value clears the filename, so later saves go back to timestamped names.
		ide.send("pref filename ");
	}

	@Test
	@Order(10)
	void saveTraceRejectsABufferWithoutItsMarkers() throws Exception {
		for (String broken : List.of("start", "end")) {
			ide.send("boardbad " + broken);
			// Waits for the context row of the new session that boardbad starts.
			assertRow("Context Manager", "Context for Session ");
			List<String> before = traces();
			int from = ide.dialogs.size();
			ide.send(COMMANDS + "saveTrace");
			assertEquals("dialog Save Trace Error | Consistency check failed for read trace data | OK", ide.dialog(from, "Save Trace"));
			// A rejected buffer must leave the trace directory as it was.
			assertEquals(before, traces());
			assertBoardRunning();
		}
		// Puts back a board with intact markers.
		ide.send("board");
		assertBoardRunning();
	}

	@Test
	@Order(11)
	void preferencePageShowsRestoresAndStoresTheSettings() throws Exception {
		int from = ide.dialogs.size();
		// Reads the page, picks big endian, lets Detect find little endian from the sample ELF,
		// restores defaults, sets the filename and presses OK.
		ide.send("prefpage read:open,select:Target is Big Endian,read:big,detect,read:detected,defaults,read:defaults,"
				+ "set:Trace Filename:frompage,ok");
		ide.dialog(from, "page done");
		List<String> page = ide.dialogs.subList(from, ide.dialogs.size());
		// The combo's items are the earlier paths: the missing one from test 4 and the working
		// one.
		assertTrue(page.contains("page open Tracealyzer Path=" + Ide.VIEWER + " items=" + Ide.DIR.resolve("no-viewer") + ";" + Ide.VIEWER), page::toString);
		for (String field : List.of("open Launch directly=true", "open Launch using Mono=false", "open Trace Directory=" + TRACES,
				"open Trace Filename=", "open Target is Little Endian=true", "open Automatically Suspend Target=true",
				"big Target is Big Endian=true", "detected Target is Little Endian=true", "detected Target is Big Endian=false",
				"defaults Tracealyzer Path=/usr/bin items=" + Ide.DIR.resolve("no-viewer") + ";" + Ide.VIEWER,
				"defaults Trace Directory=" + TRACES)) {
			assertTrue(page.contains("page " + field), () -> field + " not in " + page);
		}
		assertTrue(page.stream().anyMatch(l -> l.startsWith("page open Mono Path=") && l.endsWith("(disabled)")), page::toString);
		assertTrue(page.stream().anyMatch(l -> l.startsWith("dialog Locate ELF file | selected ")), page::toString);

		List<String> preferences = ide.send("prefs");
		// OK stores the restored default path together with the filename typed after the restore.
		assertTrue(preferences.containsAll(List.of("pref path=/usr/bin", "pref filename=frompage", "pref littleEndian=true")), preferences::toString);
		// OK notifies the observers: the view shows the new path at once
		assertRow("Tracealyzer Path", "Invalid path: /usr/bin | 3 | true");
		ide.send("pref path " + Ide.VIEWER);
		ide.send("pref filename ");
	}

	@Test
	@Order(12)
	void launchThroughMonoStartsTheViewerScriptWithTheSameArguments() throws Exception {
		// Stops the viewers so the server is free for the launch that follows.
		Ide.killViewers();
		waitForFreeServer();
		ide.send("pref mono true");
		assertRow("Environment", "Launch using Mono");
		// Paths with spaces reach the program as they are
		Path bin = Files.createSymbolicLink(Ide.DIR.resolve("mono bin"), Paths.get("/bin"));
		Path viewer = Files.createSymbolicLink(Ide.DIR.resolve("viewer dir"), Ide.VIEWER.getParent()).resolve(Ide.VIEWER.getFileName());
		// With sh as the interpreter, the viewer script runs under it.
		ide.send("pref monoPath " + bin.resolve("sh"));
		ide.send("pref path " + viewer);
		long informed = Ide.read(Ide.VIEWER_LOG).lines().filter(l -> l.startsWith("information: com.nornevo.tracealyzer.core")).count();
		ide.send(COMMANDS + "launch");
		assertTrue(Ide.waitFor(30, () -> Ide.read(Ide.VIEWER_LOG).lines().filter(l -> l.startsWith("information: com.nornevo.tracealyzer.core")).count() > informed),
				() -> Ide.read(Ide.VIEWER_LOG));
		// A plain launch passes only the port, with no trace file.
		assertTrue(Ide.read(Ide.VIEWER_LOG).lines().anyMatch(l -> l.equals("started with args: /api-port " + port)), () -> Ide.read(Ide.VIEWER_LOG));
		// The launcher's watch of the viewer started by Save Trace has ended
		assertTrue(Ide.waitFor(10, () -> ide.reply("launcherthreads", "threads ").equals("1")), "more than one launcher thread runs");
		ide.send("pref mono false");
		ide.send("pref path " + Ide.VIEWER);
		// Turning the option off removes its rows from the view.
		assertTrue(Ide.waitFor(30, () -> !rows().containsKey("Mono Path")), "the Mono rows stay");
	}

	@Test
	@Order(13)
	void theLogHoldsNoErrorOfThePlugins() throws Exception {
		// Each log entry begins with the bundle id and then its severity; 2 and 4 are the
		// platform's warning and error levels, and any such entry that names a plugin fails the
		// test.
		for (String entry : Ide.read(Ide.WORKSPACE.resolve(".metadata/.log")).split("!ENTRY ")) {
			assertFalse(entry.contains("com.nornevo.tracealyzer") && entry.matches("(?s)\\S+ [24] .*"), entry);
		}
	}
}
