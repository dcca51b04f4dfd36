package com.nornevo.tracealyzer.preferences;

import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.OSFolders;
import com.nornevo.tracealyzer.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Computes per-key default values. The path defaults search the file system, so they depend on the
 * machine and can take time.
 */
public final class PreferenceInitializer 
{
	/**
	 * A null, empty or unknown key gives "". The previous-paths key gets the same searched path as
	 * the current path.
	 */
	public static String getDefaultString(String preference)
	{
		if (StringUtils.isNullOrEmpty(preference))
		{
			return "";
		}

		if (PreferenceConstants.P_RTOS_TYPE.equals(preference))
		{
			return Preferences.RTOS_TYPE_DEFAULT;
		}
		else if (PreferenceConstants.P_TRACEALYZER_PATH.equals(preference) ||
				 PreferenceConstants.P_TRACEALYZER_PREVIOUS_PATHS.equals(preference))
		{
			return getTracealyzerPath();
		}
		else if (PreferenceConstants.P_MONO_PATH.equals(preference))
		{
			return getMonoPath();
		}
		else if (PreferenceConstants.P_TRACE_DIRECTORY.equals(preference))
		{
			return getDefaultTraceDirectory();
		}

		return "";
	}

	/**
	 * Unknown keys give -1.
	 */
	static int getDefaultInt(String preference)
	{
		if (PreferenceConstants.P_TRACEALYZER_MAJOR_VERSION.equals(preference))
		{
			return Preferences.TRACEALYZER_DEFAULT_VERSION;
		}
		else if (PreferenceConstants.P_MAX_TRACE_SIZE.equals(preference))
		{
			// 100000000 is 10^8. Preferences.getMaxTraceSize falls back to this value when the
			// stored size is zero or negative.
			return 100000000; // 100M
		}
		
		return -1;
	}

	/**
	 * Unknown keys give false.
	 */
	static boolean getDefaultBool(String preference)
	{
		if (PreferenceConstants.P_TRACEALYZER_MONO.equals(preference))
		{
			// Mono is only needed on non-Windows systems
			return !OSFolders.isWindows();
		}
		else if (PreferenceConstants.P_TARGET_IS_LITTLE_ENDIAN.equals(preference))
		{
			// Default format is little endian
			return true;
		}
		else if (PreferenceConstants.P_AUTO_SUSPEND_TARGET.equals(preference))
		{
			// Target suspension is allowed by default
			return true;
		}
		
		return false;
	}

	private static void setDefaultString(IPreferenceStore store, 
			String preference)
	{
		store.setDefault(preference, getDefaultString(preference));
	}

	private static void setDefaultInt(IPreferenceStore store, 
			String preference)
	{
		store.setDefault(preference, getDefaultInt(preference));
	}

	private static void setDefaultBool(IPreferenceStore store, 
			String preference) 
	{
		store.setDefault(preference, getDefaultBool(preference));
	}

	/**
	 * The Tracealyzer path gets no default here. Preferences.checkTracealyzerPath searches for it
	 * only when the stored path is empty, so startup avoids that search. Keys left out, such as
	 * the trace filename, read back as the store's built-in default.
	 */
	public void initializeDefaultPreferences(IPreferenceStore store)
	{
		setDefaultString(store, PreferenceConstants.P_RTOS_TYPE);
		setDefaultString(store, PreferenceConstants.P_MONO_PATH);
		setDefaultString(store, PreferenceConstants.P_TRACE_DIRECTORY);
		
		setDefaultInt(store, PreferenceConstants.P_TRACEALYZER_MAJOR_VERSION);
		setDefaultInt(store, PreferenceConstants.P_MAX_TRACE_SIZE);
		setDefaultBool(store, PreferenceConstants.P_TRACEALYZER_MONO);
		setDefaultBool(store, PreferenceConstants.P_TARGET_IS_LITTLE_ENDIAN);
		setDefaultBool(store, PreferenceConstants.P_AUTO_SUSPEND_TARGET);
	}

	public static String getDefaultTraceDirectory()
	{
		return OSFolders.getUserDocumentFolder("traces");
	}
	
	/**
	 * Returns null when the parent is null, missing or not a directory. The pattern is compared as
	 * given against the lower-cased name, so callers must pass it in lower case.
	 */
	private static File[] findDirectories(File parent, final String pattern)
	{
		if (parent == null || !parent.exists() || !parent.isDirectory())
		{
			return null;
		}
		
		return parent.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				if (pathname == null || !pathname.isDirectory())
				{
					return false; // We're only after directories
				}

				return (pathname.getName().toLowerCase().contains(pattern));
			}
		});
	}
	
	/**
	 * Returns null for a missing or non-directory parent. The pattern is lower-cased here, but the
	 * extension is not. The extension is matched as a bare suffix of the lower-cased name, so it
	 * must be lower case and needs no dot. A null or empty extension accepts any file whose name
	 * contains the pattern.
	 */
	private static File[] findFiles(File parent, final String pattern, 
		final String extension)
	{
		if (parent == null || !parent.exists() || !parent.isDirectory())
		{
			return null;
		}

		final String lowerPattern = pattern.toLowerCase();
		return parent.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				if (pathname == null || !pathname.isFile())
				{
					return false; // We're only after files
				}

				String filename = pathname.getName().toLowerCase();
				if (filename.contains(lowerPattern))
				{
					if (!StringUtils.isNullOrEmpty(extension))
					{
						return filename.endsWith(extension);
					}
					else
					{
						return true;
					}
				}

				return false;
			}
		});
	}
	
	/**
	 * Search order: the Program Files folder, then exactly one entry whose name contains
	 * "nornevo", then the Tracealyzer directory inside it, then an executable there. Success
	 * returns the executable. Failure returns the deepest directory reached, never "".
	 * isTracealyzerPathValid rejects such a result because it is not a file.
	 */
	private static String getTracealyzerPath()
	{
		Debug.println(PreferenceInitializer.class, "getTracealyzerPath", 
			"Called");
		
		String rootDirectory = OSFolders.getProgramFilesFolder();
		File rootFile = new File(rootDirectory);
		
		if (rootFile.exists() && rootFile.isDirectory())
		{
			Debug.printlnSpam(PreferenceInitializer.class,
				"getTracealyzerPath",
				String.format("Starting at folder: '%s'", rootDirectory));
			
			File[] directories = findDirectories(rootFile, "nornevo");
			if (directories.length > 0)
			{
				// Anything other than one directory is considered a fail
				if (directories.length > 1)
				{
					Debug.println(PreferenceInitializer.class,
						"getTracealyzerPath",
						String.format(
							"Found more than one Nornevo directory (%d in total), giving up",
							directories.length));
					// An ambiguous Nornevo directory returns the root rather than guessing.
					return rootDirectory;
				}
				
				File nornevoFile = directories[0];
				String nornevoDirectory = nornevoFile.getAbsolutePath();
				Debug.printlnSpam(PreferenceInitializer.class,
					"getTracealyzerPath",
					String.format("Found Nornevo directory: '%s'",
						nornevoDirectory));
				
				// Tracealyzer could be within the Nornevo directory or
				// in a sub-directory
				File[] subFiles = nornevoFile.listFiles();
				// With exactly one entry, that entry is used without checking its name. With no
				// entries, the Nornevo directory itself is searched.
				if (subFiles.length == 1)
				{
					// A single entry is taken as the Tracealyzer directory
					File tracealyzerFile = subFiles[0];
					String tracealyzerDirectory = tracealyzerFile.getAbsolutePath();
					Debug.printlnSpam(PreferenceInitializer.class,
						"getTracealyzerPath",
						String.format("Found Tracealyzer directory: '%s'",
							tracealyzerDirectory));
					nornevoFile = tracealyzerFile; // Set to the actual dir
					nornevoDirectory = tracealyzerDirectory;
				}
				else if (subFiles.length > 1)
				{
					// Multiple entries, look for a Tracealyzer directory
					directories = findDirectories(nornevoFile, "tracealyzer");
					// "tracealyzer" is tried first because every name containing it also contains
					// "trace"; the broader pattern is only a fallback.
					if (directories.length <= 0)
					{
						// Try other possibly prefixed variants
						directories = findDirectories(nornevoFile, "trace");
					}

					if (directories.length > 0)
					{
						// Anything other than one directory is an issue
						if (directories.length > 1)
						{
							Debug.println(PreferenceInitializer.class,
								"getTracealyzerPath", 
								"Found more than one Tracealyzer directory, " +
						        "picking the first one");
						}

						File tracealyzerFile = directories[0]; 
						String tracealyzerDirectory = tracealyzerFile.getAbsolutePath();
						Debug.printlnSpam(PreferenceInitializer.class,
							"getTracealyzerPath",
							String.format("Found Tracealyzer directory: '%s'",
								tracealyzerDirectory));
						nornevoFile = tracealyzerFile; // Set to the actual dir
						nornevoDirectory = tracealyzerDirectory;
					}
					else
					{
						Debug.println(PreferenceInitializer.class, 
							"getTracealyzerPath", 
							"Found no Tracealyzer directory in Nornevo directory");
						return nornevoDirectory;
					}
				}

				// Find the actual Tracealyzer executable
				File[] files = findFiles(nornevoFile, "zultimatetz", "exe");
				if (files.length == 1)
				{
					// Ultimate Tracealyzer, done
					File executableFile = files[0];
					String executablePath = executableFile.getAbsolutePath();
					Debug.println(PreferenceInitializer.class,
						"getTracealyzerPath",
						String.format("Found Ultimate Tracealyzer executable: '%s'",
							executablePath));

					return executablePath;
				}
				else
				{
					// Not Ultimate Tracealyzer, check for normal executables
					files = findFiles(nornevoFile, "tz", "exe");
					if (files.length <= 0)
					{
						// Legacy variant
						files = findFiles(nornevoFile, "trace", "exe");
					}
					
					if (files.length > 0)
					{
						// Anything other than one executable is a problem
						if (files.length > 1)
						{
							Debug.println(PreferenceInitializer.class,
								"getTracealyzerPath", 
								"Found more than one Tracealyzer exe, " +
						        "picking the first one");
						}
						
						File executableFile = files[0];
						String executablePath = executableFile.getAbsolutePath();
						Debug.println(PreferenceInitializer.class,
							"getTracealyzerPath",
							String.format("Found Tracealyzer executable: '%s'",
								executablePath));
						// Tracealyzer executable found
						return executablePath;
					}
					else
					{
						Debug.println(PreferenceInitializer.class, "getTracealyzerPath",
							"Found no Tracealyzer exe");
						return nornevoDirectory;
					}
				}
			}
			else
			{
				// No Nornevo directory found, give up
				Debug.println(PreferenceInitializer.class, 
					"getTracealyzerPath", "Found no Nornevo directory found, " +
					"giving up");
			}
		}

		return rootDirectory;
	}

	private static String getMonoPath()
	{
		Debug.println(PreferenceInitializer.class, "getMonoPath", "Called");
		String filePath = "mono";
		String fileExtension = "";
		
		if (OSFolders.isWindows())
		{
			// Executables carry an extension on Windows
			fileExtension = "exe";
			// On Windows "exe" also restricts the file search below. Elsewhere the extension stays
			// empty, so any file containing "mono" in the bin directory matches.
			filePath += "." + fileExtension;
		}

		// Try mono relative to the working directory
		File potentialMonoFile = new File(filePath);
		// A relative File resolves against the JVM working directory.
		if (potentialMonoFile.exists() && potentialMonoFile.isFile() &&
			potentialMonoFile.canExecute())
		{
			return potentialMonoFile.getAbsolutePath();
		}
		
		// Check the typical Unix location
		if (!OSFolders.isWindows())
		{
			potentialMonoFile = new File("/usr/bin/mono");
			if (potentialMonoFile.exists() && potentialMonoFile.isFile())
			{
				try
				{
					// The canonical path resolves symbolic links, so a linked /usr/bin/mono is
					// stored as its target.
					return potentialMonoFile.getCanonicalPath();
				}
				catch (IOException ignored)
				{
					// Fall back to the absolute path if we can't get the canonical path
					return potentialMonoFile.getAbsolutePath();
				}
			}
		}

		// Start guessing, Windows style
		String rootDirectory = OSFolders.getProgramFilesFolder();
		File rootFile = new File(rootDirectory);
		
		if (rootFile.exists() && rootFile.isDirectory())
		{
			Debug.printlnSpam(PreferenceInitializer.class,
				"getMonoPath",
				String.format("Starting at folder: '%s'", rootDirectory));

			File[] directories = findDirectories(rootFile, "mono");
			if (directories.length > 0)
			{
				File monoFile;
				// A single match is taken whatever its full name. Among several matches only an
				// exact "mono" is accepted.
				if (directories.length > 1)
				{
					// Several candidates, look for one named exactly "mono"
					boolean found = false;
					monoFile = null;
					for (File currentFile : directories)
					{
						String currentName = currentFile.getName().toLowerCase();
						if (currentName.equals("mono"))
						{
							monoFile = currentFile;
							found = true;
							break;
						}
					}
					
					if (!found)
					{
						Debug.println(PreferenceInitializer.class,
							"getMonoPath",
							String.format(
								"Found more than one mono directory (%d in total), giving up",
								directories.length));
						return "";	
					}
				}
				else
				{
					monoFile = directories[0];
				}
				String monoDirectory = monoFile.getAbsolutePath();
				Debug.printlnSpam(PreferenceInitializer.class,
					"getMonoPath",
					String.format("Found mono directory: '%s'",
						monoDirectory));
				directories = findDirectories(monoFile, "bin");
				if (directories.length > 0)
				{
					// Same rule as above: one match is taken as is, several need an exact "bin".
					if (directories.length > 1)
					{
						// Several candidates, look for one named exactly "bin"
						boolean found = false;
						monoFile = null;
						for (File currentFile : directories)
						{
							String currentName = currentFile.getName().toLowerCase();
							if (currentName.equals("bin"))
							{
								monoFile = currentFile;
								found = true;
								break;
							}
						}
						
						if (!found)
						{
							Debug.println(PreferenceInitializer.class,
								"getMonoPath",
								String.format(
									"Found more than one mono-bin directory (%d in total), giving up",
									directories.length));
							// Giving up
							return "";	
						}
					}
					else
					{
						monoFile = directories[0];
					}
					String monoBinDirectory = monoFile.getAbsolutePath();
					Debug.printlnSpam(PreferenceInitializer.class,
						"getMonoPath",
						String.format("Found mono-bin directory: '%s'",
							monoBinDirectory));

					File[] executables = findFiles(monoFile, "mono", fileExtension);
					if (executables.length > 0)
					{
						if (executables.length > 1)
						{
							// Several candidates, look for one named exactly "mono"
							boolean found = false;
							monoFile = null;
							for (File currentFile : executables)
							{
								String currentName = currentFile.getName().toLowerCase();
								// The name is compared without its extension, so a Windows
								// "mono.exe" can equal "mono".
								currentName =
									StringUtils.removeExtension(currentName);
								if (currentName.equals("mono"))
								{
									monoFile = currentFile;
									found = true;
									break;
								}
							}
							
							if (!found)
							{
								Debug.println(PreferenceInitializer.class,
									"getMonoPath", 
									String.format(
										"Found more than one mono executable (%d in total), giving up",
										executables.length));
								// Giving up
								return "";
							}
						}
						else
						{
							monoFile = executables[0];
						}
						String monoExecutablePath = monoFile.getAbsolutePath();
						Debug.println(PreferenceInitializer.class,
							"getMonoPath",
							String.format("Found mono executable: '%s'",
								monoExecutablePath));
						return monoExecutablePath;
					}
					else
					{
						Debug.println(PreferenceInitializer.class, "getMonoPath",
							"Found no mono executable, giving up");
						// No mono executable, giving up
						return "";
					}
				}
				else
				{
					Debug.println(PreferenceInitializer.class, "getMonoPath",
						"Found no mono-bin directory, giving up");
					// No bin directory, giving up
					return "";
				}
			}
			else
			{
				Debug.println(PreferenceInitializer.class, "getMonoPath",
					"Found no mono directory, giving up");
				// No mono directory, giving up
				return "";
			}
		}
		
		// Reached only when the Program Files folder does not exist. It returns that folder's
		// path, not "".
		return rootDirectory;
	}
}
