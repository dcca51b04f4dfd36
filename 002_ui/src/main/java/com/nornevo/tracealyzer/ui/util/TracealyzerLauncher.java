package com.nornevo.tracealyzer.ui.util;

import com.nornevo.tracealyzer.communication.Connection;
import com.nornevo.tracealyzer.communication.ConnectionState;
import com.nornevo.tracealyzer.communication.FocusMessage;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.ui.preferences.TracealyzerPage;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.Reporter;
import com.nornevo.tracealyzer.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.xml.parsers.ParserConfigurationException;

/**
 * This class takes care of the launch of external Tracealyzer process
 * and socket API ConnectionThread.
 */
public final class TracealyzerLauncher extends Observable
	implements Runnable, ActionListener {

	/**
	 * Poll interval of the ConnectionThread. An exited process and a stop request are both noticed
	 * within about this long.
	 */
	private static final long SLEEP_TIME_MS = 2000;
	private static TracealyzerLauncher instance;
	private final Object processLock = new Object();
	private Process process;

	private final Object threadLock = new Object();
	private Thread thread;
	private volatile boolean threadStopRequest;
	private String lastTraceFile;

	private final Reporter reporter;

	/**
	 * Gets a value indicating whether the Tracealyzer process is running or not.<br>
	 * If the API Connection is connected directly, i.e. not started by us
	 * we assume it is running.
	 *
	 * @return True if Tracealyzer is running.
	 */
	public boolean isRunning() {
		// Holding processLock keeps checkProcess and stop from clearing the field during this
		// check.
		synchronized (processLock) {
			if (process != null) {
				return true;
			}

			// maybe external
			return Connection.getInstance().isConnected();
		}
	}

	/**
	 * Reporter getter.
	 *
	 * @return The reporter object.
	 */
	public Reporter getReporter() {
		return reporter;
	}

	/**
	 * Initializes a new instance of the {@link TracealyzerLauncher} class.
	 */
	private TracealyzerLauncher() {
		// The singleton constructor runs once, so this listener is registered only once.
		reporter = new Reporter(this);

		// listen to connection events
		Connection.getInstance().addListener(this);
	}

	/**
	 * Gets the singleton instance.
	 */
	public static synchronized TracealyzerLauncher getInstance() {
		if (instance == null) {
			instance = new TracealyzerLauncher();
		}
		return instance;
	}

	/**
	 * Overload.
	 *
	 * @param messageHelper
	 *            Message helper used to display result and ask for path.
	 * @param allowAskForPath
	 *            True to allow Tracealyzer path to be asked if not found in
	 *            preferences.
	 */
	public Boolean start(MessageHelper messageHelper,
		boolean allowAskForPath) {
		return start(messageHelper, "", allowAskForPath);
	}

	/**
	 * Starts the Tracealyzer process if Tracealyzer path has been set in
	 * preferences.<br>
	 * The API connection is open with the application as a process listener.
	 *
	 * @param messageHelper
	 *            Message helper used to display result and ask for path.
	 * @param traceFile
	 *            The trace file to open. May be <b>null</b>.
	 * @param allowAskForPath
	 *            True to allow Tracealyzer path to be asked if not found in
	 *            preferences.
	 * @return Null if canceled, true if success, false if failure.
	 */

	public Boolean start(MessageHelper messageHelper, String traceFile,
		boolean allowAskForPath) {
		Preferences preferences = Preferences.getInstance();
		reporter.resetStatus();

		if (StringUtils.isNullOrEmpty(traceFile)) {
			preferences.doesTracealyzerSupportMessages();
		}
		if (isRunning()) {
			// if we already have an external process we can send commands to
			// instead of starting a new
			if (preferences.doesTracealyzerSupportMessages()) {
				Debug.println(this, "start", "Sending Focus message");
				try {
					Connection.getInstance().enqueueMessage(new FocusMessage());
				} catch (ParserConfigurationException e) {
					Debug.println(this, "start", e);
				}
				// The focused instance is kept; without a trace file there is nothing to start.
				if (StringUtils.isNullOrEmpty(traceFile)) {
					return true;
				}
			}

			// Asks only when Tracealyzer is running and the new trace file equals the previous
			// one. Answering no returns null, meaning canceled.
			if (!StringUtils.isNullOrEmpty(traceFile)
				&& !StringUtils.isNullOrEmpty(lastTraceFile)
				&& traceFile.equals(lastTraceFile)) {

				String message =
					"The same trace file has been written, Tracealyzer should pick up on it."
						+ System.lineSeparator()
						+ "Start new Tracealyzer instance?";
				if (!messageHelper.messageQuestion("Confirm", message)) {
					return null;
				}
			}

		}

		String monoPath = "";
		if (preferences.isMonoEnvironment()) {
			monoPath = preferences.getMonoPath();
		}

		// stop thread if executing
		stopThread();

		// start new Tracealyzer instance
		preferences.checkTracealyzerPath();
		String path = preferences.getTracealyzerPath();

		// ask for path if not valid
		if (StringUtils.isNullOrEmpty(path) && allowAskForPath) {
			TracealyzerPage.launch(messageHelper.getShell());
			// Re-read because the preference page may have stored a new path.
			path = preferences.getTracealyzerPath();
		}

		// start only if valid
		if (!preferences.isTracealyzerPathValid()) {
			reporter.reportError("The Tracealyzer path is not valid");
			return false;
		}

		List<String> cmd = new ArrayList<String>();

		// ProcessBuilder passes each argument as it is, spaces included, so none is quoted.
		if (preferences.isMonoEnvironment()) {
			cmd.add(monoPath);
		}

		File file = new File(path);
		cmd.add(file.getAbsolutePath());

		if (preferences.doesTracealyzerSupportMessages()) {
			Connection connection = Connection.getInstance();
			// guard connection
			if (!connection.isOpen()) {
				connection.start();

				// give connection a little time to open
				try {
					// The connection gets 100 ms to open. If it is still closed afterwards, start
					// fails.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// no action necessary, if not opened correctly, another
					// check will be made
				}

				if (!connection.isOpen()) {
					reporter.reportError("Unable to start Connection");
					return false;
				}
			}

			// Tracealyzer is handed the port through /api-port, so the connection must be waiting
			// for an incoming client.
			if (connection.getCurrentState() != ConnectionState.WAITING) {
				reporter.reportError("Connection is not currently waiting for incoming client");
				return false;
			}

			// append port
			int localPort = connection.getLocalPort();
			// Only ports 1 to 65535 are accepted. Zero or a negative value means no port is set.
			if (localPort <= 0 || localPort > 65535) {
				reporter.reportError("Connection does not have a valid port set");
				return false;
			}

			cmd.add("/api-port");
			cmd.add(Integer.toString(localPort));
		}

		if (!StringUtils.isNullOrEmpty(traceFile)) {
			cmd.add(traceFile);
		}

		// Stored before launching, so it changes even if the process fails to start, and it may be
		// null or empty.
		lastTraceFile = traceFile;

		ProcessBuilder builder = new ProcessBuilder(cmd);

		// The working directory is the executable's own folder.
		builder.directory(file.getParentFile());

		try {
			Process process = builder.start();
			// Assigned under processLock because isRunning and checkProcess read it from other
			// threads.
			synchronized (processLock) {
				this.process = process;
			}
			// start listener
			startThread();

			return true;
		} catch (IOException e) {
			Debug.println(this, "start", e);
			reporter.reportError(Debug.formatException(e, 0));
		}
		return false;
	}

	/**
	 * Failures while destroying the process are ignored. The caller clears the reference either
	 * way.
	 */
	private void stopProcess(Process process) {
		if (process != null) {
			try {
				process.destroy();
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Stops the Tracealyzer process and API connection thread.
	 */
	public void stop() {
		synchronized (processLock) {
			stopProcess(process);
			process = null;
		}
		stopThread();
	}

	private void startThread() {
		synchronized (threadLock) {
			// A new thread is started only when none is referenced or the referenced one has died.
			if (thread == null || !thread.isAlive()) {
				threadStopRequest = false;
				thread = new Thread(this, "ConnectionThread");
				thread.start();
			}
		}
	}

	private void stopThread() {
		synchronized (threadLock) {
			// Only raises the flag and drops the reference. The running thread exits at its next
			// check, also when a new thread has been started and the flag lowered meanwhile.
			threadStopRequest = true;
			thread = null;
		}
	}

	@Override
	public void run() {
		try {
			// Observers are notified once on start, again on each change of running state, and
			// always once more on exit.
			boolean lastState = isRunning();

			setChanged();
			notifyObservers();

			while (true) {
				synchronized (threadLock) {
					if (threadStopRequest || (thread != Thread.currentThread())) {
						break;
					}
				}

				checkProcess();

				// notify only on running state
				boolean currentState = isRunning();
				if (lastState != currentState) {
					setChanged();
					notifyObservers();
				}
				lastState = currentState;

				try {
					Thread.sleep(SLEEP_TIME_MS);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// must notify listeners
			setChanged();
			notifyObservers();
		}
	}

	private void checkProcess() {
		synchronized (processLock) {
			// clean up dead process
			if (process != null) {
				try {
					// exitValue throws IllegalThreadStateException while the process runs. A
					// return means it exited, so the reference is cleared.
					process.exitValue();
					process = null;
				} catch (IllegalThreadStateException e) {
					// do nothing
				}
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Only Connection events with ID ACTION_STATE are forwarded to observers.
		if (event == null || !(event.getSource() instanceof Connection)
			|| event.getID() != Connection.ACTION_STATE) {
			return;
		}

		setChanged();
		notifyObservers();
	}
}
