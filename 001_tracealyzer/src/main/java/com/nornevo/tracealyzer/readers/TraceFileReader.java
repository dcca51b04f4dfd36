package com.nornevo.tracealyzer.readers;

import com.nornevo.tracealyzer.configuration.CheckType;
import com.nornevo.tracealyzer.configuration.NornevoTraceChecker;
import com.nornevo.tracealyzer.preferences.PreferenceInitializer;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.target.ContextManager;
import com.nornevo.tracealyzer.target.ContextResult;
import com.nornevo.tracealyzer.util.ByteHelper;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.IMessageHelper;
import com.nornevo.tracealyzer.util.Reporter;
import com.nornevo.tracealyzer.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Provides the ability to read the trace file contained in the target's memory.
 *
 */
public final class TraceFileReader {
	// "magics" sequences.
	private static final byte[] TRACE_START_MARKERS = { 0x01, 0x02, 0x03, 0x04, 0x71, 0x72, 0x73, 0x74, (byte) 0xf1,
			(byte) 0xf2, (byte) 0xf3, (byte) 0xf4 };

	/**
	 * A valid trace buffer must end with these 12 bytes and begin with TRACE_START_MARKERS.
	 * writeFile checks both before anything is written.
	 */
	private static final byte[] TRACE_END_MARKERS = { 0x0A, 0x0B, 0x0C, 0x0D, 0x71, 0x72, 0x73, 0x74, (byte) 0xf1,
			(byte) 0xf2, (byte) 0xf3, (byte) 0xf4 };

	/**
	 * The default file extension for trace files.
	 */
	public static final String DEFAULT_TRACE_EXTENSION = "bin";

	// Singleton instance
	private static TraceFileReader instance = null;

	/**
	 * Used to report error, warnings and/or status messages.
	 */
	private final Reporter reporter = new Reporter(this);

	/**
	 * Gets the reporter - used to report error, warning and/or status
	 * messages. This allows us to respond to user requests whether they have
	 * IO facilities or not.
	 */
	public Reporter getReporter() {
		return this.reporter;
	}

	/**
	 * Constructor.
	 */
	private TraceFileReader() {
	}

	/**
	 * Gets the singleton instance. Creates the instance, if necessary.
	 */
	public static synchronized TraceFileReader getInstance() {
		if (TraceFileReader.instance == null) {
			TraceFileReader.instance = new TraceFileReader();
		}

		return TraceFileReader.instance;
	}

	/**
	 * Queries for a CDT context asynchronously then issues an asynchronous
	 * request for a Tracealyzer trace read from the target device.
	 */
	public void requestAsync(IMessageHelper handler, String filename, final ICallback<String> callback) {
		// Every outcome, success or failure, is delivered only through the callback, so it is
		// required.
		if (callback == null) {
			throw new IllegalArgumentException("callback is null");
		}

		final String _filename = filename;
		final ICallback<String> _callback = callback;

		// Reset the reporter status
		this.reporter.resetStatus();

		// Retrieve the frame context
		final ContextManager contextManager = ContextManager.getInstance();
		contextManager.getSuspendedContextAsync(handler, new ICallback<ContextResult>() {
			@Override
			public void onError(ErrorType error, String errorMsg) {
				// A target that is not suspended is reported as a warning. Any other context
				// failure is an error.
				if (error == ErrorType.USER_NOT_SUSPENDED) {
					TraceFileReader.this.reporter.reportWarning(String.format("Unable to get context: %s", errorMsg));
				} else {
					TraceFileReader.this.reporter.reportError(String.format("Unable to get context: %s", errorMsg));
				}

				_callback.onError(error, TraceFileReader.this.reporter.getStatus());
			}

			@Override
			public void onSuccess(ContextResult result) {
				TraceFileReader.this.reporter.reportStatus("Context retreived");
				TraceFileReader.this.runRequest(result, _filename, _callback);
			}
		});

		return;
	}

	/**
	 * Run the asynchronous read request. Updates the callback when done.
	 */
	private void runRequest(final ContextResult result, final String filename, final ICallback<String> callback) {
		Job job = new Job("Trace File Handler Job") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Verify Tracealyzer support for the current device
					if (verifyNornevoTrace(result, filename, callback)) {
						return Status.OK_STATUS;
					}
				} catch (Exception ex) {
					TraceFileReader.this.reporter.reportError(ex.getMessage());
				}

				result.resume();
				callback.onError(ErrorType.NORNEVO_TRACE_INVALID, TraceFileReader.this.reporter.getStatus());
				return Status.CANCEL_STATUS;
			}
		};

		job.setSystem(true);
		job.setPriority(Job.SHORT);
		job.schedule();
	}

	/**
	 * Verifies that the current device supports Tracealyzer.
	 */
	private boolean verifyNornevoTrace(final ContextResult result, final String filename, final ICallback<String> callback) {
		// Verify Tracealyzer support for the current device type
		try {
			NornevoTraceChecker checker = NornevoTraceChecker.getInstance();

			// Each step of the chain starts from the previous step's success callback: device
			// check, trace size, trace address, memory read, file write.
			checker.updateAsync(CheckType.FORCE_SILENT, result.getContext(), new ICallback<Boolean>() {
				@Override
				public void onError(ErrorType error, String errorMsg) {
					result.resume();
					callback.onError(error, errorMsg);
				}

				@Override
				public void onSuccess(Boolean valid) {
					// A null or false check result resumes and aborts before any expression is
					// evaluated.
					if ((valid != null) && valid.booleanValue()) {
						if (!requestTraceFilesize(result, filename, callback)) {
							callback.onError(ErrorType.TRACE_SIZE_READ_FAILED, TraceFileReader.this.reporter.getStatus());
						}
					} else {
						result.resume();
						callback.onError(ErrorType.TRACE_SIZE_READ_FAILED, TraceFileReader.this.reporter.getStatus());
					}
				}
			});
		} catch (Exception ex) {
			Debug.println(TraceFileReader.class, "verifyNornevoTrace", ex);
			return false;
		}

		return true;
	}

	/**
	 * Attempts to read the current trace size.
	 */
	private boolean requestTraceFilesize(final ContextResult result, final String filename, final ICallback<String> callback) {
		// Asynchronously evaluate the sizeof the RecorderDataPtr expression
		// using the current context as a "hint". If the program is exited while
		// we continue to try to use the context, we will get an "error" at the
		// callback.
		ExpressionReader reader = ExpressionReader.getInstance();

		// The size of the structure behind RecorderDataPtr becomes the number of bytes to read.
		// Each failure path below resumes the target before notifying the caller.
		reader.evaluateDecimalExpressionAsync(result.getHandler(), "sizeof(*RecorderDataPtr)", new ICallback<String>() {
			@Override
			public void onError(ErrorType error, String errorMsg) {
				TraceFileReader.this.reporter.reportError(errorMsg);
				result.resume();
				callback.onError(ErrorType.TRACE_SIZE_READ_FAILED, TraceFileReader.this.reporter.getStatus());
			}

			@Override
			public void onSuccess(String value) {
				if (value == null) {
					TraceFileReader.this.reporter.reportError("Trace size expression read generated null value");
					result.resume();
					callback.onError(ErrorType.TRACE_SIZE_READ_FAILED, TraceFileReader.this.reporter.getStatus());
					return;
				}

				try {
					// The value is expected as a decimal string. A size equal to or above the
					// preference limit is rejected; with a limit of 1000000, a size of 1000000
					// fails.
					int traceSize = Integer.parseInt(value);

					if (traceSize >= Preferences.getInstance().getMaxTraceSize()) {
						TraceFileReader.this.reporter.reportError("Trace size expression read generated unexpectedly large value");
						result.resume();
						callback.onError(ErrorType.TRACE_SIZE_READ_FAILED, TraceFileReader.this.reporter.getStatus());
						return;
					}

					TraceFileReader.this.reporter.reportStatus(String.format("Read Trace size: %d", traceSize));
					readTraceAddress(result, traceSize, filename, callback);
				} catch (NumberFormatException e) {
					TraceFileReader.this.reporter.reportError(String.format("Read Trace size with unexpected type: %s", value.getClass().getName()));
					result.resume();
					callback.onError(ErrorType.TRACE_SIZE_READ_FAILED, TraceFileReader.this.reporter.getStatus());
				}
			}
		});
		return true;
	}

	/**
	 * Attempts to read the current trace location.
	 */
	private void readTraceAddress(final ContextResult result, final int traceSize, final String filename,
			final ICallback<String> callback) {
		// reset reporter
		this.reporter.resetStatus();

		// Asynchronously evaluate the location of the RecorderDataPtr expression
		// using the current context as a "hint". If the program is exited while
		// we continue to try to use the context, we will get an "error" at the
		// callback.
		ExpressionReader reader = ExpressionReader.getInstance();

		// The pointer value is the start address of the trace buffer in target memory.
		reader.evaluateDecimalExpressionAsync(result.getHandler(), "RecorderDataPtr", new ICallback<String>() {
			@Override
			public void onError(ErrorType error, String errorMsg) {
				TraceFileReader.this.reporter.reportError(errorMsg);
				result.resume();
				callback.onError(ErrorType.TRACE_ADDRESS_READ_FAILED, TraceFileReader.this.reporter.getStatus());
			}

			@Override
			public void onSuccess(String value) {
				if (value == null) {
					TraceFileReader.this.reporter.reportError("Trace address expression read generated null value");
					result.resume();
					callback.onError(ErrorType.TRACE_ADDRESS_READ_FAILED, TraceFileReader.this.reporter.getStatus());
					return;
				}

				try {
					// Zero or a negative value is treated as an unset pointer and aborts the read.
					long address = Long.parseLong(value);

					if (address <= 0) {
						TraceFileReader.this.reporter.reportError("Trace address expression read is zero");
						result.resume();
						callback.onError(ErrorType.TRACE_ADDRESS_READ_FAILED, TraceFileReader.this.reporter.getStatus());
						return;
					}

					TraceFileReader.this.reporter.reportStatus(String.format("Read Trace address: 0x%X", address));
					readTraceMemory(result, address, traceSize, filename, callback);
				} catch (NumberFormatException e) {
					TraceFileReader.this.reporter.reportError(String.format("Read Trace address with unexpected type: %s", value.getClass().getName()));
					result.resume();
					callback.onError(ErrorType.TRACE_ADDRESS_READ_FAILED, TraceFileReader.this.reporter.getStatus());
				}
			}
		});
	}

	/**
	 * Attempts to read trace from memory.
	 */
	private void readTraceMemory(final ContextResult result, long traceAddress, int traceSize,
			final String filename, final ICallback<String> callback) {
		MemoryReader memoryReader = MemoryReader.getInstance();
		// Rendered as lowercase hex with a prefix, e.g. 536870912 becomes "0x20000000".
		String address = String.format("0x%s", Long.toString(traceAddress, 16));

		memoryReader.readMemoryAsync(result.getHandler(), address, traceSize, new ICallback<byte[]>() {
			@Override
			public void onError(ErrorType error, String errorMsg) {
				TraceFileReader.this.reporter.reportError(errorMsg);
				result.resume();
				callback.onError(ErrorType.READ_MEMORY_FAILED, TraceFileReader.this.reporter.getStatus());
			}

			@Override
			public void onSuccess(byte[] bytes) {
				if (bytes == null) {
					TraceFileReader.this.reporter.reportError("Memory read was null");
					result.resume();
					callback.onError(ErrorType.FILE_WRITE_ERROR, TraceFileReader.this.reporter.getStatus());
				} else {
					try {
						TraceFileReader.this.reporter.reportStatus(String.format("Read %d bytes from memory", bytes.length));
						// writeFile resumes the target on its own success and failure paths. Only
						// an exception thrown from it is resumed and reported here.
						writeFile(result, filename, bytes, callback);
					} catch (Exception e) {
						e.printStackTrace();
						TraceFileReader.this.reporter.reportError(String.format("Error writing file: %s", e.getMessage()));
						result.resume();
						callback.onError(ErrorType.FILE_WRITE_ERROR, TraceFileReader.this.reporter.getStatus());
					}
				}
			}
		});
	}

	/**
	 * Writes trace file to disk.
	 */
	private void writeFile(ContextResult result, String filename, byte[] bytes, ICallback<String> callback) throws IOException {
		// Do some simple verification
		if (!ByteHelper.compareArray(bytes, 0, bytes.length, TraceFileReader.TRACE_START_MARKERS)) {
			// Compares the head of the buffer with TRACE_START_MARKERS. The target is resumed and
			// nothing is written on mismatch.
			this.reporter.reportError("Unable to verify trace start markers");
			result.resume();
			callback.onError(ErrorType.BAD_TRACE_DATA, this.reporter.getStatus());
			return;
		}

		// Compares the last TRACE_END_MARKERS.length bytes of the buffer, e.g. offsets 88 to 99 of
		// a 100-byte read.
		if (!ByteHelper.compareArray(bytes, bytes.length - TraceFileReader.TRACE_END_MARKERS.length, bytes.length, TraceFileReader.TRACE_END_MARKERS)) {
			this.reporter.reportError("Unable to verify trace end markers");
			result.resume();
			callback.onError(ErrorType.BAD_TRACE_DATA, this.reporter.getStatus());
			return;
		}

		// Filename resolution order: the argument, then the preference, then a timestamp name.
		if (StringUtils.isNullOrEmpty(filename)) {
			filename = Preferences.getInstance().getTraceFilename();
		}

		if (StringUtils.isNullOrEmpty(filename)) {
			filename = createFilename();
		}

		// A name with either separator is used as given. A bare name is placed in the configured
		// trace directory, or the default one when none is set.
		if (!filename.contains("/") && !filename.contains("\\")) {
			String folder = Preferences.getInstance().getTraceDirectory();

			if (StringUtils.isNullOrEmpty(folder)) {
				folder = PreferenceInitializer.getDefaultTraceDirectory();
			}

			filename = StringUtils.join(File.separator, true, new String[] {
					folder, filename
			});
		}

		// "trace" becomes "trace.bin". Names already ending in "bin" are left as they are.
		if (!filename.endsWith(TraceFileReader.DEFAULT_TRACE_EXTENSION)) {
			filename = String.format("%s.%s", filename, TraceFileReader.DEFAULT_TRACE_EXTENSION);
		}

		Path path = Paths.get(filename);
		// Creates any missing parent folders. Folders that already exist are left as they are.
		Files.createDirectories(path.getParent());
		Debug.println(TraceFileReader.class, "writeFile", String.format("Writing %d bytes to file: '%s'", bytes.length, filename));
		// An existing file at this path is overwritten.
		Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
		this.reporter.reportStatus(String.format("Successfully written file: '%s'", filename));
		// The target is resumed before the caller learns the final path.
		result.resume();
		callback.onSuccess(filename);
	}

	/**
	 * Creates a filename based on the current date-time.
	 */
	private static String createFilename() {
		Calendar cal = Calendar.getInstance();
		// SS is the milliseconds field. The result already ends in ".bin" and has no separator, so
		// writeFile places it in the trace directory without adding an extension.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SS");
		return String.format("%s.%s", sdf.format(cal.getTime()), TraceFileReader.DEFAULT_TRACE_EXTENSION);
	}
}
