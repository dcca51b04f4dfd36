package com.nornevo.tracealyzer.readers;

import com.nornevo.tracealyzer.target.ContextManager;
import com.nornevo.tracealyzer.target.ContextResult;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.IMessageHelper;
import com.nornevo.tracealyzer.util.Ref;
import com.nornevo.tracealyzer.util.Reporter;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * Provides the ability to read from the target's memory asynchronously.
 *
 */
public final class MemoryReader {
	// Singleton instance
	private static MemoryReader instance = null;

	// Report error, warnings and status messages
	private final Reporter reporter = new Reporter(this);

	/**
	 * Get reporter - used to report error, warning and/or status messages. This
	 * allows us to respond to user requests whether they have IO facilities or
	 * not.
	 */
	public Reporter getReporter() {
		return this.reporter;
	}

	/**
	 * Constructor.
	 */
	private MemoryReader() {
	}

	/**
	 * Gets the singleton instance. Creates the instance, if necessary.
	 */
	public static synchronized MemoryReader getInstance() {
		// Lazily created on first use. The method is synchronized so that concurrent first calls
		// cannot build two instances.
		if (MemoryReader.instance == null) {
			MemoryReader.instance = new MemoryReader();
		}

		return MemoryReader.instance;
	}

	/**
	 * Performs a memory read and returns the results asynchronously in a
	 * callback. This needs to be thread safe, as the caller typically is on the
	 * main thread, and the implementation needs to run on a separate thread, as
	 * it needs to wait for user input (find a CDT context).
	 */
	public void readMemoryAsync(IMessageHelper handler, String address, int byteCount, ICallback<byte[]> callback) {
		// Reset the reporter status
		this.reporter.resetStatus();

		// Declaring final to be able to access in closure
		final String _address = address;
		final int _byteCount = byteCount;
		final ICallback<byte[]> _callback = callback;

		// Request the context
		final ContextManager contextManager = ContextManager.getInstance();
		// The context lookup may wait for user input, so the read starts only from the success
		// callback. On failure the caller receives the reporter status rather than the raw
		// message.
		contextManager.getSuspendedContextAsync(handler, new ICallback<ContextResult>() {
			public void onError(ErrorType error, String errorMsg) {
				MemoryReader.this.reporter.reportError(String.format("Unable to get context: %s", errorMsg));
				_callback.onError(error, MemoryReader.this.reporter.getStatus());
			}

			@Override
			public void onSuccess(ContextResult result) {
				MemoryReader.this.runRequest(result, _address, _byteCount, _callback);
			}
		});

		return;
	}

	/**
	 * Issues a memory read then processes the results.
	 */
	private void runRequest(final ContextResult result, final String address, final int byteCount,
			final ICallback<byte[]> callback) {
		// The memory read blocks, so it runs in a background job instead of the caller's thread.
		Job job = new Job("Memory Reader Job") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					Ref<byte[]> bytes = new Ref<byte[]>();
					boolean ok = tryReadMemory(result.getContext(), address, byteCount, bytes);

					if (ok) {
						// A buffer shorter than byteCount counts as a failed read. A longer buffer
						// is passed on unchanged.
						if ((bytes.value != null) && (bytes.value.length >= byteCount)) {
							// The target is resumed before the caller is notified. Every path out
							// of this job resumes it once.
							result.resume();
							callback.onSuccess(bytes.value);
							return Status.OK_STATUS;
						}

						MemoryReader.this.reporter.reportError("Invalid bytes read");
					}
				} catch (Exception ex) {
					MemoryReader.this.reporter.reportError(String.format("readMemoryAsync error: %s", ex.getMessage()));
					Debug.println(MemoryReader.class, "readMemoryAsync", ex);
				}

				// Reached on a failed read, a short or null buffer, or an exception. All of these
				// report READ_MEMORY_FAILED.
				result.resume();
				callback.onError(ErrorType.READ_MEMORY_FAILED, MemoryReader.this.reporter.getStatus());
				// The failure is delivered through the callback. The job itself ends cancelled
				// rather than with an error status.
				return Status.CANCEL_STATUS;
			}
		};

		// A system job is not shown in the progress UI. SHORT priority schedules it ahead of
		// longer-running jobs.
		job.setSystem(true);
		job.setPriority(Job.SHORT);
		job.schedule();
	}

	/**
	 * Tries a memory read on the current thread.
	 */
	private boolean tryReadMemory(IDMContext context, String addr, int numBytes, Ref<byte[]> memoryBytes) {
		// Cleared first so that every early return leaves the result null.
		memoryBytes.value = null;

		// Try to get an IMemoryBlockRetrieval instance first
		IMemoryBlockRetrieval blockRetrieval = context.getAdapter(IMemoryBlockRetrieval.class);
		IMemoryBlockRetrievalExtension retrieval = null;

		if ((blockRetrieval == null) || (context == null)) {
			this.reporter.reportError("Context does not support memory block retrieval");
			return false;
		}

		// The extension interface is preferred when present. Otherwise the plain retrieval
		// interface is used with a numeric address.
		if (blockRetrieval instanceof IMemoryBlockRetrievalExtension) {
			Debug.println(this, "tryReadMemory", "cast to IMemoryBlockRetrievalExtension");
			retrieval = (IMemoryBlockRetrievalExtension) blockRetrieval;
		}

		byte[] bytes = null;

		// Get the bytes at the desired address using one of the available
		// memory retrieval interface (the extension being more powerful)
		if (retrieval != null) {
			Debug.println(this, "tryReadMemory", String.format("Using extended retrieval (%s, %d)", addr, numBytes));
			IMemoryBlockExtension memBlock;

			// Get extension block
			try {
				// The extended API takes the address as an expression string, such as
				// "0x20000000". These exceptions are only printed, so the reporter status is not
				// updated.
				memBlock = retrieval.getExtendedMemoryBlock(addr, context);
			} catch (NumberFormatException | DebugException e) {
				e.printStackTrace();
				return false;
			}

			MemoryByte[] memBytes;

			// Get memory bytes from extended memory block
			try {
				// The count is in addressable units, not bytes. For example, 100 bytes with 4-byte
				// units requests 25 units. Integer division drops any remainder, which the caller
				// then rejects as a short read.
				memBytes = memBlock.getBytesFromOffset(BigInteger.ZERO, numBytes / memBlock.getAddressableSize());
			} catch (DebugException e) {
				e.printStackTrace();
				this.reporter.reportError(String.format("Error reading extension bytes: %s", e.getMessage()));
				return false;
			} finally {
				// The block is needed for this read only.
				try {
					memBlock.dispose();
				} catch (DebugException e) {
					e.printStackTrace();
				}
			}

			// Extract values from MemoryBytes
			bytes = new byte[memBytes.length];

			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = memBytes[i].getValue();
			}
		} else if (blockRetrieval != null) {
			Debug.println(this, "tryReadMemory", String.format("Using fallback retrieval (%s, %d)", addr, numBytes));
			IMemoryBlock memBlock;

			// Fallback expects the address as a decimal number
			try {
				// Only a plain decimal number parses here. A "0x" prefixed address throws
				// NumberFormatException and is reported as a fallback read error.
				long start = Long.parseLong(addr);
				memBlock = blockRetrieval.getMemoryBlock(start, numBytes);
				bytes = memBlock.getBytes();
			} catch (NumberFormatException | DebugException e) {
				e.printStackTrace();
				this.reporter.reportError(String.format("Error reading fallback bytes: %s", e.getMessage()));
				return false;
			}
		}

		if (bytes == null) {
			Debug.println(this, "tryReadMemory", "Read no bytes");
		} else {
			Debug.println(this, "tryReadMemory", String.format("Read %d memory bytes", bytes.length));
		}

		memoryBytes.value = bytes;
		// Returns false when neither retrieval branch produced a buffer.
		return (memoryBytes.value != null);
	}
}
