package com.nornevo.tracealyzer.tests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The assembled IDE, started under Xvfb with the test driver bundle (src/test/driver and the
 * classes of its package), a fresh workspace, home and trace folder. Commands go to the driver on
 * stdin; its "@@" lines come back on stdout, the rest of the output goes to console.log.
 */
final class Ide implements AutoCloseable {

	static final Path DIR = Paths.get(System.getProperty("test.dir", "target/ide-test")).toAbsolutePath();
	static final Path VIEWER = Paths.get(System.getProperty("viewer.script", "../stubs/viewer/tracealyzer")).toAbsolutePath().normalize();
	/** A folder name with a space, which the viewer is given in its arguments as it is. */
	static final Path TRACES = DIR.resolve("trace files");
	static final Path WORKSPACE = DIR.resolve("workspace");
	static final Path VIEWER_LOG = DIR.resolve("viewer.log");
	static final Path BROWSER_LOG = DIR.resolve("firefox.log");

	private final Process process;
	private final PrintWriter commands;
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
	final List<String> dialogs = new CopyOnWriteArrayList<String>();

	Ide() throws Exception {
		Path eclipse = Paths.get(System.getProperty("eclipse.dir", "../ide/target/eclipse")).toAbsolutePath().normalize();
		deleteTree(DIR);
		for (Path dir : new Path[] { TRACES, WORKSPACE, DIR.resolve("home"), DIR.resolve("bin"), DIR.resolve("configuration") }) {
			Files.createDirectories(dir);
		}
		// The plug-ins' debug mode is on when this file exists in the home folder.
		Files.createFile(DIR.resolve("home/com.nornevo.tracealyzer.log"));
		// The workbench's external browser on Linux runs "firefox <url>": this one records it.
		Path firefox = Files.writeString(DIR.resolve("bin/firefox"), "#!/bin/sh\necho \"$@\" >> '" + BROWSER_LOG + "'\n");
		firefox.toFile().setExecutable(true);
		Files.writeString(DIR.resolve("customization.ini"), String.join("\n",
				"com.nornevo.tracealyzer.ui/tracealyzerPath=" + VIEWER,
				"com.nornevo.tracealyzer.ui/tracealyzerInMono=false",
				"com.nornevo.tracealyzer.ui/traceDirectory=" + TRACES,
				"com.nornevo.tracealyzer.ui/tracealyzerMajorVersion=4", ""));
		// The IDE's own configuration plus the driver bundle
		Path configuration = DIR.resolve("configuration");
		Files.copy(eclipse.resolve("configuration/config.ini"), configuration.resolve("config.ini"));
		Path info = configuration.resolve("org.eclipse.equinox.simpleconfigurator/bundles.info");
		Files.createDirectories(info.getParent());
		Files.writeString(info, Files.readString(eclipse.resolve("configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"))
				+ "com.nornevo.tracealyzer.tests.driver,1.0.0," + driverJar().toUri() + ",4,false\n");

		List<String> command = new ArrayList<String>(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x900x24",
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + DIR.resolve("home"), "-jar"));
		try (Stream<Path> files = Files.list(eclipse.resolve("plugins"))) {
			command.add(files.filter(f -> f.getFileName().toString().startsWith("org.eclipse.equinox.launcher_")).findFirst().get().toString());
		}
		command.addAll(List.of("-configuration", configuration.toString(), "-data", WORKSPACE.toString(), "-consoleLog",
				"-pluginCustomization", DIR.resolve("customization.ini").toString()));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PATH", DIR.resolve("bin") + ":" + System.getenv("PATH"));
		builder.environment().put("VIEWER_STANDIN_LOG", VIEWER_LOG.toString());
		process = builder.start();
		commands = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
		Thread reader = new Thread(this::readOutput, "IDE output");
		reader.setDaemon(true);
		reader.start();
		String ready = replies.poll(120, TimeUnit.SECONDS);
		if (!"ready".equals(ready)) {
			throw new IllegalStateException("the IDE did not start; see " + DIR.resolve("console.log"));
		}
	}

	private static Path driverJar() throws IOException {
		Path jar = DIR.resolve("driver.jar");
		Path classes = Paths.get("target/test-classes").toAbsolutePath();
		Path sources = Paths.get("src/test/driver").toAbsolutePath();
		try (OutputStream out = Files.newOutputStream(jar);
				JarOutputStream zip = new JarOutputStream(out, new Manifest(Files.newInputStream(sources.resolve("META-INF/MANIFEST.MF"))));
				Stream<Path> files = Files.walk(classes.resolve("com/nornevo/tracealyzer/tests/driver"))) {
			for (Path file : Stream.concat(files.filter(Files::isRegularFile), Stream.of(sources.resolve("plugin.xml"))).collect(Collectors.toList())) {
				zip.putNextEntry(new JarEntry(file.startsWith(classes) ? classes.relativize(file).toString() : "plugin.xml"));
				zip.write(Files.readAllBytes(file));
			}
		}
		return jar;
	}

	private void readOutput() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter console = new PrintWriter(Files.newBufferedWriter(DIR.resolve("console.log")), true)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				console.println(line);
				if (line.startsWith("@@dialog ") || line.startsWith("@@page ")) {
					dialogs.add(line.substring(2));
				} else if (line.startsWith("@@")) {
					replies.add(line.substring(2).stripLeading());
				}
			}
		} catch (IOException ex) {
			// The IDE has ended.
		}
	}

	/** Sends a command to the driver and returns its reply lines. */
	List<String> send(String command) throws InterruptedException {
		commands.println(command);
		List<String> lines = new ArrayList<String>();
		for (String line = replies.poll(60, TimeUnit.SECONDS); !"done".equals(line); line = replies.poll(60, TimeUnit.SECONDS)) {
			if (line == null || line.startsWith("error")) {
				throw new AssertionError(command + ": " + (line == null ? "no reply" : line));
			}
			lines.add(line);
		}
		return lines;
	}

	/** The first reply line of a command that starts with the prefix, without it. */
	String reply(String command, String prefix) throws InterruptedException {
		return send(command).stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).findFirst().orElse(null);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to the seconds given for the condition, and returns whether it came true. */
	static boolean waitFor(int seconds, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(200);
		}
		return true;
	}

	/** Waits for a dialog line, counted from the index given, that contains the text. */
	String dialog(int from, String text) throws Exception {
		waitFor(30, () -> dialogs.stream().skip(from).anyMatch(d -> d.contains(text)));
		return dialogs.stream().skip(from).filter(d -> d.contains(text)).findFirst()
				.orElseThrow(() -> new AssertionError("no dialog with '" + text + "' among " + dialogs.subList(from, dialogs.size())));
	}

	static String read(Path file) {
		try {
			return Files.exists(file) ? Files.readString(file) : "";
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				for (Path file : files.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
					Files.delete(file);
				}
			}
		}
	}

	/** Ends the viewer stand-ins that run, as a user would close them. */
	static void killViewers() {
		ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("viewer-standin.jar")).forEach(ProcessHandle::destroy);
	}

	@Override
	public void close() throws Exception {
		killViewers();
		if (process.isAlive()) {
			commands.println("exit");
			if (!process.waitFor(30, TimeUnit.SECONDS)) {
				process.descendants().forEach(ProcessHandle::destroy);
				process.destroy();
			}
		}
	}
}
