/*
 * Wraps an Eclipse IPreferenceStore in a lazily created singleton that offers typed getters and
 * setters for the keys in PreferenceConstants. getInstance(store) must bind a store before the
 * accessors are used, because they call checkStore and throw IllegalStateException while no store
 * is set. Setters only mark the Observable as changed. Observers are told nothing until
 * notifyObservers runs, which here happens only in checkTracealyzerPath. Major versions 3 and 4
 * are mapped to and from the texts offered as choices, and previous Tracealyzer paths are kept as
 * one semicolon-separated string.
 */
package com.nornevo.tracealyzer.preferences;

import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class to simplify preferences handling. Wraps the Eclipse preference store
 * with typed getters and setters, so callers avoid string keys.
 */
public final class Preferences extends Observable 
{
	// Shorthand constants
	private final static int TRACEALYZER_LEGACY_VERSION = 3;
	private final static int TRACEALYZER_CURRENT_VERSION = 4;
	/**
	 * The default is the legacy version 3, so doesTracealyzerSupportMessages stays false until the
	 * stored version reaches 4.
	 */
	final static int TRACEALYZER_DEFAULT_VERSION = TRACEALYZER_LEGACY_VERSION;
	private final static int MINIMUM_MESSAGE_VERSION = TRACEALYZER_CURRENT_VERSION;
	private static final String TRACEALYZER_LEGACY_VERSION_TEXT = "Tracealyzer 3.x or older";
	private static final String TRACEALYZER_CURRENT_VERSION_TEXT = "Tracealyzer 4.x or newer";
	private static final String RTOS_TYPE_FREE_RTOS = "FreeRTOS";
	private static final String RTOS_TYPE_OTHER = "Other";
	final static String RTOS_TYPE_DEFAULT = RTOS_TYPE_FREE_RTOS;
	/**
	 * Separates list items inside one stored string, so an item that itself contains ';' comes
	 * back from getList as several items.
	 */
	private static final String DELIMITER = ";";

	// Singleton
	private static Preferences instance = null;

	// Use the Eclipse preferences store, wrapped by this class
	private IPreferenceStore store;

	public String getRtosType()
	{
		checkStore();
		return store.getString(PreferenceConstants.P_RTOS_TYPE);
	}
	
	public boolean isFreeRtosType()
	{
		return isFreeRtosType(getRtosType());
	}
	
	public static boolean isFreeRtosType(String text)
	{
		return RTOS_TYPE_FREE_RTOS.equals(text);
	}
	
	public void setRtosType(String type)
	{
		checkStore();
		store.setValue(PreferenceConstants.P_RTOS_TYPE, type);
	}
	
	public String[] getRtosTypes()
	{
		return new String[]{ RTOS_TYPE_FREE_RTOS, RTOS_TYPE_OTHER };
	}

	public int getMaxTraceSize()
	{
		checkStore();
		int maxTraceSize = store.getInt(PreferenceConstants.P_MAX_TRACE_SIZE);
		// A stored 0 or negative value falls back to the registered default, which
		// PreferenceInitializer sets to 100000000.
		if (maxTraceSize <= 0)
		{
			// Fall back to the default preference value
			maxTraceSize = store.getDefaultInt(PreferenceConstants.P_MAX_TRACE_SIZE);
		}
		return maxTraceSize;
	}
	
	public void setMaxTraceSize(int maxTraceSize)
	{
		checkStore();
		store.setValue(PreferenceConstants.P_MAX_TRACE_SIZE, maxTraceSize);
	}

	public String getTracealyzerPath()
	{
		checkStore();
		return store.getString(PreferenceConstants.P_TRACEALYZER_PATH);
	}
	
	public void setTracealyzerPath(String path)
	{
		checkStore();
		store.setValue(PreferenceConstants.P_TRACEALYZER_PATH, path);
		// The same path is also appended to the previous-paths list, unless it is empty or already
		// listed.
		addToList(PreferenceConstants.P_TRACEALYZER_PREVIOUS_PATHS, path);
		// This only flags the change; observers see it once notifyObservers is called.
		this.setChanged();
	}
	
	public boolean isTracealyzerPathValid()
	{
		String path = getTracealyzerPath();
		if (StringUtils.isNullOrEmpty(path))
		{
			return false;
		}

		try
		{
			File pathFile = new File(path);
			if (!pathFile.exists() || !pathFile.isFile())
			{
				return false;
			}

			// In Mono mode the file is handed to Mono, so any existing regular file passes. In
			// native mode it must also be executable.
			if (isMonoEnvironment())
			{
				// Run through Mono, the file itself need not be executable
				return true;
			}
			else
			{
				// Using native mode, check that the code is executable
				return pathFile.canExecute();
			}
		}
		catch (Exception ignored)
		{
			// Any exception means the file(name) was bad
		}
		
		return false;
	}
	
	public String getMonoPath()
	{
		checkStore();
		return store.getString(PreferenceConstants.P_MONO_PATH);
	}
	
	public void setMonoPath(String path)
	{
		store.setValue(PreferenceConstants.P_MONO_PATH, path);
		this.setChanged();
	}
	
	public boolean isMonoPathValid()
	{
		String path = getMonoPath();
		if (StringUtils.isNullOrEmpty(path))
		{
			return false;
		}

		try
		{
			File pathFile = new File(path);
			if (!pathFile.exists() || !pathFile.isFile())
			{
				return false;
			}

			// Executability is checked only on Windows. On other systems any existing regular file
			// is accepted.
			if (!Debug.isWindows())
			{
				// Outside Windows an existing file is accepted
				return true;
			}
			else
			{
				// On Windows, rely on the file being executable
				return pathFile.canExecute();
			}
		}
		catch (Exception ignored)
		{
			// In case of badly formatted strings, etc
		}
		
		return false;
	}

	public List<String> getPreviousTracealyzerPaths() 
	{
		return getList(PreferenceConstants.P_TRACEALYZER_PREVIOUS_PATHS);
	}
	
	public boolean doesTracealyzerSupportMessages()
	{
		// The threshold is 4, so a stored 3 gives false and a stored 4 or 5 gives true.
		if (getTracealyzerMajorVersion() >= MINIMUM_MESSAGE_VERSION)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public int getTracealyzerMajorVersion()
	{
		checkStore();
		return store.getInt(PreferenceConstants.P_TRACEALYZER_MAJOR_VERSION);
	}
	
	public static String[] getTracealyzerMajorVersions()
	{
		return new String[]
		{
			TRACEALYZER_LEGACY_VERSION_TEXT, TRACEALYZER_CURRENT_VERSION_TEXT
		};
	}
	
	public String getTracealyzerMajorVersionText()
	{
		return getTracealyzerMajorVersionText(getTracealyzerMajorVersion());
	}
	
	public static String getTracealyzerMajorVersionText(int version)
	{
		// Anything at or below 3, including -1, gives the legacy text. Anything above, such as 5,
		// gives the current text.
		if (version <= TRACEALYZER_LEGACY_VERSION)
		{
			return TRACEALYZER_LEGACY_VERSION_TEXT;
		}
		else
		{
			return TRACEALYZER_CURRENT_VERSION_TEXT;
		}
	}
	
	public void setTracealyzerMajorVersion(int newVersion)
	{
		checkStore();
		store.setValue(PreferenceConstants.P_TRACEALYZER_MAJOR_VERSION, newVersion);
		// Mark the state as changed for the observers
		this.setChanged();
	}
	
	/**
	 * Only the exact current-version text gives 4. Null or any other text gives 3, so the result
	 * is always 3 or 4.
	 */
	public static int getTracealyzerMajorVersion(String text)
	{
		if (TRACEALYZER_CURRENT_VERSION_TEXT.equals(text))
		{
			return TRACEALYZER_CURRENT_VERSION;
		}
		else
		{
			// Any other text counts as the legacy version
			return TRACEALYZER_LEGACY_VERSION;
		}
	}
	
	public void setTracealyzerMajorVersion(String text)
	{
		checkStore();
		int majorVersion = getTracealyzerMajorVersion(text);
		if (majorVersion < TRACEALYZER_LEGACY_VERSION)
		{
			// Fall back to the default version
			majorVersion = store.getDefaultInt(PreferenceConstants.P_TRACEALYZER_MAJOR_VERSION);
		}

		store.setValue(PreferenceConstants.P_TRACEALYZER_MAJOR_VERSION, majorVersion);
		// Mark the state as changed for the observers
		this.setChanged();
	}
	
	public boolean isMonoEnvironment()
	{
		checkStore();
		return store.getBoolean(PreferenceConstants.P_TRACEALYZER_MONO);
	}

	public void setIsMono(boolean isMono)
	{
		checkStore();
		store.setValue(PreferenceConstants.P_TRACEALYZER_MONO, isMono);
		this.setChanged();
	}
	
	public boolean isTargetLittleEndian()
	{
		checkStore();
		return store.getBoolean(PreferenceConstants.P_TARGET_IS_LITTLE_ENDIAN);
	}

	public void setTargetIsLittleEndian(boolean targetIsLittleEndian)
	{
		checkStore();
		store.setValue(PreferenceConstants.P_TARGET_IS_LITTLE_ENDIAN,
				targetIsLittleEndian);
		this.setChanged();
	}
	
	public boolean getAutoSuspendTarget()
	{
		checkStore();
		return store.getBoolean(PreferenceConstants.P_AUTO_SUSPEND_TARGET);
	}

	public void setAutoSuspendTarget(boolean value)
	{
		checkStore();
		store.setValue(PreferenceConstants.P_AUTO_SUSPEND_TARGET,
				value);
		this.setChanged();
	}
	
	public String getTraceDirectory()
	{
		checkStore();
		return store.getString(PreferenceConstants.P_TRACE_DIRECTORY);
	}
	
	public void setTraceDirectory(String value)
	{
		checkStore();
		store.setValue(PreferenceConstants.P_TRACE_DIRECTORY, value);
		this.setChanged();
	}
	
	public String getTraceFilename() 
	{
		checkStore();
		return store.getString(PreferenceConstants.P_TRACE_FILENAME);
	}

	public void setTraceFilename(String value)
	{
		checkStore();
		store.setValue(PreferenceConstants.P_TRACE_FILENAME, value);
		this.setChanged();
	}

	// Checks that a store has been set
	private void checkStore()
	{
		if (store == null)
		{
			throw new IllegalStateException(
				"The Preferences instance is not yet initialized");
		}
	}
	
	// Private constructor, since singleton
	private Preferences() { }

	/**
	 * May create the instance with no store bound, in which case store-backed accessors throw
	 * until getInstance(store) is called.
	 */
	public static synchronized Preferences getInstance() 
	{
		if (instance == null)
		{
			// Singleton instantiation
			instance = new Preferences();
		}
		return instance;
	}
	
	public static synchronized Preferences getInstance(IPreferenceStore store)
	{
		if (null == instance)
		{
			instance = new Preferences();
		}
		
		// The first non-null store binds permanently. Passing the same store again returns the
		// instance, and passing a different one throws. A null argument while nothing is bound
		// leaves the instance unbound.
		if (null == instance.store)
		{
			instance.store = store;
		}
		
		if (instance.store != store)
		{
			throw new IllegalStateException(
				"The Preferences instance is already initialized different store");
		}
		
		return instance;
	}
	
	private void setList(String name, List<String> list)
	{
		checkStore();
		String newValue = StringUtils.join(DELIMITER, true, list);
		store.setValue(name, newValue);
		this.setChanged();
	}
	
	private List<String> getList(String name)
	{
		checkStore();
		String value = store.getString(name);
		// Empty pieces are dropped by the filter below, so "a;;b" reads as [a, b] and an empty
		// stored string reads as an empty list.
		String[] items = value.split(DELIMITER);
		List<String> list = new ArrayList<String>(items.length);
		for (String item : items)
		{
			if (!StringUtils.isNullOrEmpty(item))
			{
				list.add(item);
			}
		}
		return list;
	}
	
	private void addToList(String name, String item)
	{
		List<String> list = getList(name);
		// The duplicate test is an exact, case-sensitive string match. New items are appended, so
		// the list keeps insertion order.
		if (!list.contains(item) && !StringUtils.isNullOrEmpty(item))
		{
			list.add(item);
			setList(name, list);
		}
	}

	/**
	 * A default is searched for only when no path is stored; a stored path that is non-empty but
	 * invalid is left untouched.
	 */
	public boolean checkTracealyzerPath()
	{
		if (isTracealyzerPathValid())
		{
			return true;
		}
		else
		{
			String path = getTracealyzerPath();
			if (StringUtils.isNullOrEmpty(path))
			{
				// Not yet stored, try to find a default installation path
				path = PreferenceInitializer.getDefaultString(
					PreferenceConstants.P_TRACEALYZER_PATH);
				// The search can return a directory rather than an executable. Such a value is
				// still stored and added to the previous paths, but the final check rejects it.
				if (!StringUtils.isNullOrEmpty(path))
				{
					// Got something new, so update the preferences
					setTracealyzerPath(path);
					// setTracealyzerPath has already marked the change, so this call delivers the
					// auto-detected path to observers.
					this.notifyObservers();
				}
			}
		}
		
		// The validity check is repeated because the discovered default may still fail it.
		return isTracealyzerPathValid();
	}
}
