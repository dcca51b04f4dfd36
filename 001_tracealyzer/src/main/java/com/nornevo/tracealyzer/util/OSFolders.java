package com.nornevo.tracealyzer.util;

import java.io.File;

/**
 * Helper methods to retrieve system folders.
 */
public final class OSFolders
{
	/**
	 * Gets the system specific operating system.
	 * @return Operating system type.
	 */
	static OS getOS()
	{
		// Matching is by substring in this order, so the first match wins. Any other name maps to
		// OTHER.
		final String osName = System.getProperty("os.name").toLowerCase();
		
		OS os = OS.OTHER;
		
		if (osName.contains("win"))
		{
			os = OS.WINDOWS;
		}
		else if (osName.contains("nux"))
		{
			os = OS.LINUX;
		}
		else if (osName.contains("mac"))
		{
			os = OS.MAC;
		}

		return os;
	}

	/**
	 * Indicates whether or not the operating system is Windows or another OS.
	 */
	public static boolean isWindows()
	{
		if (OSFolders.getOS() == OS.WINDOWS)
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets the system specific application data folder.
	 * @param subfolders sequence of folder names.
	 * @return Application data folder with specified subfolders.
	 */
	static String getApplicationDataFolder(String... subfolders)
	{
		String folder = null;

		switch (OSFolders.getOS())
		{
			case WINDOWS:
				folder = OSFolders.getFolderWin(Folder.APPLICATION_DATA, subfolders);
				break;

			case LINUX:
			case MAC:
				folder = OSFolders.getFolderLinuxMac(Folder.APPLICATION_DATA, subfolders);
				break;

			default:
				folder = OSFolders.getFolderOther(Folder.APPLICATION_DATA, subfolders);
				break;
		}

		return folder;
	}

	/**
	 * Gets the system specific user document folder.
	 * @param subfolders sequence of folder names.
	 * @return User document folder with specified subfolders.
	 */
	public static String getUserDocumentFolder(String... subfolders)
	{
		String folder = null;

		switch (OSFolders.getOS())
		{
			case WINDOWS:
				folder = OSFolders.getFolderWin(Folder.USER_DOCUMENTS, subfolders);
				break;

			case LINUX:
			case MAC:
				folder = OSFolders.getFolderLinuxMac(Folder.USER_DOCUMENTS, subfolders);
				break;

			default:
				folder = OSFolders.getFolderOther(Folder.USER_DOCUMENTS, subfolders);
				break;
		}

		return folder;
	}

	/**
	 * Gets the system specific program files folder.
	 * @param subfolders sequence of folder names.
	 * @return Program files folder with specified subfolders.
	 */
	public static String getProgramFilesFolder(String... subfolders)
	{
		String folder = null;

		switch (OSFolders.getOS())
		{
			case WINDOWS:
				folder = OSFolders.getFolderWin(Folder.PROGRAM_FILES, subfolders);
				break;

			case LINUX:
			case MAC:
				folder = OSFolders.getFolderLinuxMac(Folder.PROGRAM_FILES, subfolders);
				break;

			default:
				folder = OSFolders.getFolderOther(Folder.PROGRAM_FILES, subfolders);
				break;
		}

		return folder;
	}

	/**
	 * Gets a given folder on a system with an unrecognized operating system.
	 * The subfolders are not appended.
	 * @param folder Folder to get.
	 * @param subfolders sequence of folder names.
	 * @return The requested folder.
	 */
	private static String getFolderOther(Folder folder, String... subfolders)
	{
		String systemFolder = null;

		switch (folder)
		{
			case USER_DOCUMENTS:
				// Subfolders are ignored here. Documents and application data both fall back to
				// the working directory.
				systemFolder = System.getProperty("user.dir");
				break;

			case APPLICATION_DATA:
				systemFolder = System.getProperty("user.dir");
				break;

			case PROGRAM_FILES:
				systemFolder = "/bin";
				break;

			default:
				systemFolder = null;
				break;

		}

		return systemFolder;

	}

	/**
	 * Gets a given folder on a Windows system.
	 * @param folder Folder to get.
	 * @param subfolders sequence of folder names.
	 * @return The requested folders with specified subfolders.
	 */
	private static String getFolderWin(Folder folder, String... subfolders)
	{
		// Environment variable path
		String envFolder = null;

		switch (folder)
		{
			case USER_DOCUMENTS:
				envFolder = System.getenv("UserProfile");
				break;

			case APPLICATION_DATA:
				envFolder = System.getenv("AppData");
				break;

			case PROGRAM_FILES:
				// Get the Windows 32-bit version of Program Files (if it exists)
				envFolder = System.getenv("ProgramFiles(x86)");
				if (envFolder != null)
				{
					break;
				}

				// Get the Windows 64-bit version of Program Files
				envFolder = System.getenv("ProgramFiles");
				break;

			default:
				envFolder = null;
				break;
		}

		if (envFolder != null)
		{
			// The inner join drops null or blank subfolders, and the outer join drops an empty
			// result, so there is no trailing separator. For example, base B with ("a", null, "c")
			// gives B, a, c joined by the separator.
			return StringUtils.join(File.separator, true, envFolder, StringUtils.join(File.separator, true, subfolders));
		}

		// Returns null when the environment variable is not set, so callers must handle null.
		return null;
	}

	/**
	 * Gets a given folder on a Linux/Mac system.
	 * @param folder Folder to get.
	 * @param subfolders sequence of folder names.
	 * @return The requested folders with specified subfolders.
	 */
	private static String getFolderLinuxMac(Folder folder, String... subfolders)
	{
		// Environment variable path
		String envFolder = System.getProperty("user.home");

		switch (folder)
		{
			case USER_DOCUMENTS:
				// Special case: user document and home are identical
				break;

			case APPLICATION_DATA:
				// If there is a specific folder in $XDG_DATA_HOME use that
				String xdgDataHome = System.getenv("XDG_DATA_HOME");
				if (xdgDataHome != null)
				{
					envFolder = xdgDataHome;
				}
				// Otherwise, use .local/share in the user home
				else
				{
					// For example, a home of /home/u gives /home/u/.local/share.
					envFolder =
						StringUtils.join(File.separator, true, envFolder, ".local", "share");
				}

				break;

			case PROGRAM_FILES:
				// Returns a fixed path, and subfolders are not appended.
				return "/usr/bin";

			default:
				envFolder = null;
				break;
		}

		if (envFolder != null)
		{
			return StringUtils.join(File.separator, true, envFolder, StringUtils.join(File.separator, true, subfolders));
		}
		
		return envFolder;
	}

	/**
	 * Defines the list of supported folders.
	 */
	private enum Folder
	{
		/**
		 * User document files.
		 */
		USER_DOCUMENTS,

		/**
		 * Application data files.
		 */
		APPLICATION_DATA,
		
		/**
		 * Application installation files.
		 */
		PROGRAM_FILES
	}

	/**
	 * List of supported operating systems.
	 */
	enum OS
	{
		/**
		 * Microsoft Windows
		 */
		WINDOWS,
		
		/**
		 * Linux
		 */
		LINUX,
		
		/**
		 * Apple Mac
		 */
		MAC,
	
		/**
		 * Unknown operating system.
		 */
		OTHER
	}
}
