/*
 * Singleton that checks, on a background Eclipse job, whether the workspace's FreeRTOS sources are
 * at least version 7.3, handing the file search and parsing to RtosVersionChecker. updateAsync
 * schedules at most one job at a time, and runRequest decides from the CheckType and stored state
 * whether to scan at all. It then publishes the outcome through the Reporter and the caller's
 * callback. hasVerifiedVersion and wasFreeRtosType carry state between requests, and
 * initializeStatus resets the reported status whenever the RTOS type preference is seen to change.
 */
package com.nornevo.tracealyzer.configuration;

import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.readers.ErrorType;
import com.nornevo.tracealyzer.readers.ICallback;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.Reporter;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class FreeRtosVersionChecker
{
	private static final String HEADER_TEXT = "FreeRTOS";

	private static final int MINIMUM_MAJOR_VERSION = 7;
	private static final int MINIMUM_MINOR_VERSION = 3;

	private final RtosVersionChecker versionChecker;

	// The Eclipse Job interface is used for scheduling requests
	private final Object jobLock;
	private Job job;

	public static final String RESULT_NO_VALID_FILE = "Unable to find valid " + HEADER_TEXT + " files";
	public static final String RESULT_TOO_OLD_VERSION = String.format("%s version is too old, must be at least version %d.%d to work with Nornevo Trace", HEADER_TEXT, MINIMUM_MAJOR_VERSION, MINIMUM_MINOR_VERSION);
	public static final String RESULT_VALID_VERSION = String.format("%s version verified", HEADER_TEXT);

	private static final String RESULT_NOT_VERIFIED = "Version not verified";
	private static final String RESULT_OTHER_RTOS = "Other RTOS version, no support for verifying";

	private static FreeRtosVersionChecker instance;
	private final Reporter reporter;

	/**
	 * Null until the first unforced request; after that it holds the RTOS type preference seen at
	 * the previous check, so a change can be detected.
	 */
	private Boolean wasFreeRtosType;
	/**
	 * Set only by a successful scan that is not silent, and cleared by initializeStatus or by a
	 * new non-silent scan.
	 */
	private boolean hasVerifiedVersion;

	// Examples which are matched against the version pattern
	//
	// FreeRTOS V7.3.0
	// FreeRTOS V7.4.2
	// FreeRTOS 8.0.0
	// FreeRTOS V8.0.0
	// FreeRTOS 8.2.1
	// FreeRTOS V8.2.1
	//
	private static final Pattern versionPattern;
	private static final int MAJOR_VERSION_GROUP = 1;
	private static final int MINOR_VERSION_GROUP = 2;

	private static final String[] FILENAMES = new String[]
	{
		"tasks.c",
	};

	private static final String LOADING_FILES = "Reading and parsing RTOS files...";

	static
	{
		Pattern pattern = null;

		try
		{
			// Groups 1, 2 and 3 capture major, minor and patch; "FreeRTOS V8.2.1" gives 8 and 2,
			// and "FreeRTOS 7.4.2" gives 7 and 4.
			String format = String.format("%s\\s*[Vv]?(\\d+)\\.(\\d+)\\.(\\d+)", HEADER_TEXT);

			pattern = Pattern.compile(format);
		}
		catch (Exception ex)
		{
			Debug.println(FreeRtosVersionChecker.class, "static", ex);
		}

		// If compilation failed the field stays null, and each later match throws inside
		// matchesVersion, which logs it and reports no valid version.
		versionPattern = pattern;
	}

	public Reporter getReporter()
	{
		return reporter;
	}

	private FreeRtosVersionChecker()
	{
		jobLock = new Object();
		versionChecker = new RtosVersionChecker(
				HEADER_TEXT,
				MINIMUM_MAJOR_VERSION,
				MINIMUM_MINOR_VERSION,
				versionPattern,
				MAJOR_VERSION_GROUP,
				MINOR_VERSION_GROUP);

		reporter = new Reporter(this);

		initializeStatus();
	}

	private void initializeStatus()
	{
		reporter.resetStatus();

		hasVerifiedVersion = false;

		if (Preferences.getInstance().isFreeRtosType())
		{
			reporter.reportWarning(RESULT_NOT_VERIFIED);
		}
		else
		{
			reporter.reportStatus(RESULT_OTHER_RTOS);
		}
	}

	private boolean checkPreferences()
	{
		if (wasFreeRtosType == null)
		{
			// Seeded with the opposite of the current preference, so the first call always counts
			// as a change and initializes the status.
			wasFreeRtosType = !Preferences.getInstance().isFreeRtosType();
		}

		if (wasFreeRtosType == Preferences.getInstance().isFreeRtosType())
		{
			return false;
		}

		initializeStatus();

		wasFreeRtosType = Preferences.getInstance().isFreeRtosType();

		return true;
	}

	public static synchronized FreeRtosVersionChecker getInstance()
	{
		if (instance == null)
		{
			instance = new FreeRtosVersionChecker();
		}

		return instance;
	}

	public void updateAsync(final CheckType checkType, final ICallback<Boolean> callback)
	{
		if (callback == null)
		{
			throw new IllegalArgumentException("callback is null");
		}

		synchronized (jobLock)
		{
			// While a job is queued or running, a new request is answered at once with null
			// instead of waiting.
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
					try
					{
						runRequest(checkType, callback);

						return Status.OK_STATUS;
					}
					catch (Exception ex)
					{
						Debug.println(FreeRtosVersionChecker.class, "updateAsync", ex);
					}
					finally
					{
						synchronized (jobLock)
						{
							// Cleared in finally so an exception from runRequest does not block
							// later requests; any callback from runRequest has already run while
							// the job was still set.
							job = null;
						}
					}

					return Status.OK_STATUS;
				}
			};

			this.job.setSystem(true);
			this.job.setPriority(Job.DECORATE);
			this.job.schedule();
		}
	}

	private void runRequest(CheckType checkType, ICallback<Boolean> callback)
	{
		// Without forcing, a scan happens only when checkPreferences reports a changed preference
		// that now selects FreeRTOS; an unchanged preference answers null.
		if (!CheckType.isForced(checkType))
		{
			if (!checkPreferences())
			{
				callback.onSuccess(null);
				return;
			}

			if (hasVerifiedVersion)
			{
				callback.onSuccess(true);
				return;
			}

			if (!Preferences.getInstance().isFreeRtosType())
			{
				callback.onSuccess(null);
				return;
			}
		}

		// Silent checks leave the Reporter status and hasVerifiedVersion untouched, so only the
		// callback learns the result.
		if (!CheckType.isSilent(checkType))
		{
			reporter.resetStatus();
			reporter.reportStatus(LOADING_FILES);

			hasVerifiedVersion = false;
		}

		RtosVersionChecker.Result result = versionChecker.readRtosVersion(FILENAMES);

		switch (result)
		{
			case VALID_VERSION:
				if (!CheckType.isSilent(checkType))
				{
					reporter.reportStatus(RESULT_VALID_VERSION);
					hasVerifiedVersion = true;
				}

				callback.onSuccess(true);
			break;

			case TOO_OLD:
				if (!CheckType.isSilent(checkType))
				{
					reporter.reportError(RESULT_TOO_OLD_VERSION);
				}

				callback.onError(ErrorType.FREE_RTOS_VERSION_TOO_OLD, RESULT_TOO_OLD_VERSION);
			break;

			case NO_VALID_FILE:
				if (!CheckType.isSilent(checkType))
				{
					reporter.reportError(RESULT_NO_VALID_FILE);
				}

				callback.onError(ErrorType.NO_VALID_FREE_RTOS_FILE, RESULT_NO_VALID_FILE);
			break;

			// Covers any Result value not listed above; the callback receives the missing-file
			// error in that case.
			default:
				if (!CheckType.isSilent(checkType))
				{
					reporter.reportError(String.format("Unhandled result: %s", result.toString()));
				}

				callback.onError(ErrorType.NO_VALID_FREE_RTOS_FILE, RESULT_NO_VALID_FILE);
			break;
		}
	}
}
