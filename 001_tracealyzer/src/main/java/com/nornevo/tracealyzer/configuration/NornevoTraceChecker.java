/*
 * Singleton that checks, on a background Eclipse job, that some workspace project has a
 * trcconfig.h selecting snapshot recorder mode. updateAsync admits one job at a time and wraps the
 * caller's callback so the result is delivered only after the job slot is released. runRequest
 * scans every matching file line by line through readConfigLine. A snapshot define anywhere wins
 * and is remembered in hasVerifiedFiles; otherwise a streaming define, or the absence of any
 * define, becomes an error for both the Reporter and the callback.
 */
package com.nornevo.tracealyzer.configuration;

import com.nornevo.tracealyzer.readers.ErrorType;
import com.nornevo.tracealyzer.readers.ICallback;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.Ref;
import com.nornevo.tracealyzer.util.Reporter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class NornevoTraceChecker
{
	private static final String CONFIG_HEADER_FILE = "trcconfig.h";
	private static final String SNAPSHOT_MODE = "SNAPSHOT";
	private static final String STREAMING_MODE = "STREAMING";

	private static final String RESULT_NOT_VERIFIED = "Nornevo Trace setup not verified";
	private static final String RESULT_VALID = "Nornevo Trace setup verified";

	public static final String RESULT_NO_VALID_FILE = "Unable to find valid Nornevo Trace files";
	public static final String RESULT_STREAMING_MODE_NOT_SUPPORTED = "Streaming mode not supported";

	// The Eclipse Job interface is used for scheduling requests
	private final Object jobLock;
	private Job job;

	private static NornevoTraceChecker instance;
	private final Reporter reporter;

	/**
	 * Set only by a snapshot match and cleared only by initializeStatus; it lets unforced requests
	 * answer true without scanning.
	 */
	private boolean hasVerifiedFiles;

	// Examples which are matched against the mode pattern
	//
	// #define TRC_CFG_RECORDER_MODE     TRC_RECORDER_MODE_SNAPSHOT
	// #define TRC_CFG_RECORDER_MODE     TRC_RECORDER_MODE_STREAMING
	//
	private static final Pattern defineModePattern;

	static
	{
		Pattern pattern = null;

		try
		{
			// Group 1 captures the mode word; the pattern is applied with find, so "#define
			// TRC_CFG_RECORDER_MODE TRC_RECORDER_MODE_SNAPSHOT" yields "SNAPSHOT" wherever it sits
			// in the line.
			String format = String.format("\\s*#define\\s+TRC_CFG_RECORDER_MODE\\s+TRC_RECORDER_MODE_(%s|%s)", SNAPSHOT_MODE, STREAMING_MODE);

			pattern = Pattern.compile(format);
		}
		catch (Exception ex)
		{
			Debug.println(FreeRtosVersionChecker.class, "static", ex);
		}

		defineModePattern = pattern;
	}

	public Reporter getReporter()
	{
		return reporter;
	}

	private NornevoTraceChecker()
	{
		jobLock = new Object();
		reporter = new Reporter(this);

		initializeStatus();
	}

	public static synchronized NornevoTraceChecker getInstance()
	{
		if (instance == null)
		{
			instance = new NornevoTraceChecker();
		}

		return instance;
	}

	private void initializeStatus()
	{
		reporter.resetStatus();

		hasVerifiedFiles = false;

		reporter.reportWarning(RESULT_NOT_VERIFIED);
	}

	public void updateAsync(final CheckType checkType, final ICallback<Boolean> callback)
	{
		updateAsync(checkType, null, callback);
	}

	public void updateAsync(final CheckType checkType, final IDMContext context, final ICallback<Boolean> callback)
	{
		if (callback == null)
		{
			throw new IllegalArgumentException("callback is null");
		}

		synchronized (jobLock)
		{
			// A request arriving while a job is queued or running is answered immediately with
			// null.
			if (job != null)
			{
				// Currently processing a job
				callback.onSuccess(null);
				return;
			}

			job = new Job("Free RTOS version verifier")
			{
				@Override
				protected IStatus run(IProgressMonitor monitor)
				{
					// The wrapper below only records which call to make; the real callback runs
					// from this holder once the finally block has released the job.
					final Ref<Runnable> outcome = new Ref<Runnable>();

					try
					{
						runRequest(checkType, context, new ICallback<Boolean>()
						{
							@Override
							public void onSuccess(Boolean result)
							{
								outcome.value = () -> callback.onSuccess(result);
							}

							@Override
							public void onError(ErrorType type, String message)
							{
								outcome.value = () -> callback.onError(type, message);
							}
						});
					}
					catch (Exception ex)
					{
						Debug.println(FreeRtosVersionChecker.class, "updateAsync", ex);
					}
					finally
					{
						synchronized (jobLock)
						{
							job = null;
						}
					}

					// The outcome goes out once the job is cleared, so a check that the callback
					// starts in turn, as the trace reader does after Save Trace's check, is not
					// turned away as a concurrent one.
					if (outcome.value != null)
					{
						outcome.value.run();
					}

					return Status.OK_STATUS;
				}
			};

			this.job.setSystem(true);
			this.job.setPriority(Job.DECORATE);
			this.job.schedule();
		}
	}

	private void runRequest(CheckType checkType, IDMContext context, ICallback<Boolean> callback)
	{
		// Unforced requests reuse an earlier snapshot verification, while forced ones always
		// rescan.
		if (!CheckType.isForced(checkType))
		{
			if (hasVerifiedFiles)
			{
				callback.onSuccess(true);
				return;
			}
		}

		// Remembers a streaming define so it can be reported if no file in any project selects
		// snapshot mode.
		boolean streamingFound = false;

		reporter.resetStatus();

		try
		{
			IProject[] projects = FileBrowseUtil.getCurrentProjects();

			for (IProject project : projects)
			{
				if (project.isAccessible())
				{
					List<IFile> files = new ArrayList<>();
					// Matches any file whose lower-cased name contains trcconfig.h, searching
					// through all nested folders of the project.
					int count = FileBrowseUtil.enumerateFiles(project, CONFIG_HEADER_FILE, files);

					if (count > 0)
					{
						for (IFile file : files)
						{
							// A file that cannot be opened or read is logged and skipped, and the
							// scan goes on with the next file.
							try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getContents())))
							{
								while (true)
								{
									String line = reader.readLine();
									if (line == null)
									{
										break;
									}

									LineMatch match = readConfigLine(line);

									// NO_MATCH needs no case, so the loop just reads the next
									// line.
									switch (match)
									{
										case STREAMING:
											streamingFound = true;
										break;

										case SNAPSHOT:
											// The first snapshot define ends the whole scan, even
											// if a streaming define was seen earlier in this or
											// another file; try-with-resources closes the reader
											// on return.
											hasVerifiedFiles = true;

											reporter.reportStatus(RESULT_VALID);
											callback.onSuccess(true);
											return;
									}
								}
							}
							catch (Exception ex)
							{
								Debug.println(this, "runRequest", ex);
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A failure outside the per-file reads is reported, then falls through to the error
			// result below.
			reporter.reportException("runRequest", ex);
		}

		// Reached only when no snapshot define was found; for example, one file with STREAMING and
		// none with SNAPSHOT gives TRACE_STREAMING_MODE.
		if (streamingFound)
		{
			reporter.reportError(RESULT_STREAMING_MODE_NOT_SUPPORTED);

			callback.onError(ErrorType.TRACE_STREAMING_MODE, RESULT_STREAMING_MODE_NOT_SUPPORTED);
		}
		else
		{
			reporter.reportError(RESULT_NO_VALID_FILE);

			callback.onError(ErrorType.NO_VALID_TRACE_CONFIG_FILE, RESULT_NO_VALID_FILE);
		}
	}

	private enum LineMatch
	{
		NO_MATCH,
		SNAPSHOT,
		STREAMING
	}

	/**
	 * Classifies one line; any exception, including one from a null pattern after a failed static
	 * initializer, is logged and treated as NO_MATCH.
	 */
	private static LineMatch readConfigLine(String line)
	{
		// #define TRC_CFG_RECORDER_MODE		TRC_RECORDER_MODE_SNAPSHOT

		try
		{
			Matcher matcher = defineModePattern.matcher(line);
			if (null == matcher)
			{
				return LineMatch.NO_MATCH;
			}

			if (!matcher.find())
			{
				return LineMatch.NO_MATCH;
			}

			// The pattern has exactly one group, so this check only matters if the pattern is
			// changed.
			if (matcher.groupCount() < 1)
			{
				return LineMatch.NO_MATCH;
			}

			if (SNAPSHOT_MODE.equals(matcher.group(1)))
			{
				return LineMatch.SNAPSHOT;
			}

			if (STREAMING_MODE.equals(matcher.group(1)))
			{
				return LineMatch.STREAMING;
			}
		}
		catch (Exception ex)
		{
			Debug.println(NornevoTraceChecker.class, "isSnapshotMode", ex);
		}

		return LineMatch.NO_MATCH;
	}
}
