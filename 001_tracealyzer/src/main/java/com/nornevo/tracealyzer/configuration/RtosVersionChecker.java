/*
 * Searches accessible workspace projects for named source files and reports whether any of them
 * declares, near its top, a version at or above a configured minimum. readRtosVersion finds the
 * files through FileBrowseUtil and reads up to MAX_LINES_TO_READ lines of each. It filters those
 * lines by the header text and passes them to matchesVersion, which parses the major and minor
 * groups and compares them with the minimum.
 */
package com.nornevo.tracealyzer.configuration;

import com.nornevo.tracealyzer.util.Debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

final class RtosVersionChecker
{
	private static final int MAX_LINES_TO_READ = 30;

	private final String headerText;
	private final int minimumMajorVersion;
	private final int minimumMinorVersion;
	private final Pattern versionPattern;
	private final int majorVersionGroup;
	private final int minorVersionGroup;

	protected enum Result
	{
		VALID_VERSION,

		TOO_OLD,

		NO_VALID_FILE
	}

	RtosVersionChecker(String headerText, int minimumMajorVersion, int minimumMinorVersion, Pattern versionPattern, int majorVersionGroup, int minorVersionGroup)
	{
		this.versionPattern = versionPattern;
		this.headerText = headerText;
		this.minimumMajorVersion = minimumMajorVersion;
		this.minimumMinorVersion = minimumMinorVersion;
		this.majorVersionGroup = majorVersionGroup;
		this.minorVersionGroup = minorVersionGroup;
	}

	private boolean matchesVersion(String line)
	{
		try
		{
			Matcher matcher = this.versionPattern.matcher(line);

			if (null == matcher)
			{
				return false;
			}

			if (!matcher.find())
			{
				return false;
			}

			int count = matcher.groupCount();

			// Returns false when the pattern lacks the configured group indexes, rather than
			// letting group() throw.
			if (count < Math.max(majorVersionGroup, minorVersionGroup))
			{
				return false;
			}

			int major = Integer.parseInt(matcher.group(majorVersionGroup));
			int minor = Integer.parseInt(matcher.group(minorVersionGroup));

			// Major decides unless it equals the minimum; with a minimum of 7.3, 8.0 passes, 6.9
			// fails, 7.3 and 7.4 pass, and 7.2 fails.
			if (major > minimumMajorVersion)
			{
				return true;
			}

			if (major < minimumMajorVersion)
			{
				return false;
			}

			if (minor >= minimumMinorVersion)
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			Debug.println(this, "matchesVersion", ex);
		}

		return false;
	}

	protected Result readRtosVersion(String[] filenames)
	{
		try
		{
			boolean foundFile = false;

			IProject[] projects = FileBrowseUtil.getCurrentProjects();

			for (IProject project : projects)
			{
				if (project.isAccessible())
				{
					List<IFile> files = new ArrayList<>();

					// Collects the matches for every name into one list before any file is read.
					for (String filename : filenames)
					{
						FileBrowseUtil.enumerateFiles(project, filename, files);
					}

					for (IFile file : files)
					{
						// Set before reading, so a file that fails to open still counts, which
						// turns a failed search into TOO_OLD rather than NO_VALID_FILE.
						foundFile = true;

						try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getContents())))
						{
							// Only the first 30 lines of each file are examined, so a version
							// string further down is not seen.
							for (int lineNo = 1; lineNo <= MAX_LINES_TO_READ; lineNo++)
							{
								String line = reader.readLine();
								if (line == null)
								{
									break;
								}

								if (line.contains(headerText))
								{
									if (matchesVersion(line))
									{
										return Result.VALID_VERSION;
									}
								}
							}
						}
						catch (Exception ex)
						{
							Debug.println(this, "readRtosVersion", ex);
						}
					}
				}
			}

			// At least one file was found but none gave a high enough version, including files
			// with no version line at all.
			if (foundFile)
			{
				// No valid version found but files were checked
				return Result.TOO_OLD;
			}
		}
		catch (Exception ex)
		{
			Debug.println(this, "readRtosVersion", ex);
		}

		// No files found, or the search failed
		return Result.NO_VALID_FILE;
	}
}
