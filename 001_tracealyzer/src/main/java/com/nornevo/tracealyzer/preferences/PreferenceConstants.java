/*
 * Maps each plug-in preference to the string key it is stored under in the Eclipse preference
 * store. PreferenceInitializer uses these keys to register defaults, and Preferences uses them to
 * read and write values.
 */
package com.nornevo.tracealyzer.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public final class PreferenceConstants
{
	public static final String P_TRACEALYZER_PATH = "tracealyzerPath";
	public static final String P_TRACEALYZER_MONO = "tracealyzerInMono";
	public static final String P_MONO_PATH = "monoPath";
	/**
	 * Holds every path ever set through Preferences.setTracealyzerPath, stored as one string with
	 * the items joined by semicolons.
	 */
	public static final String P_TRACEALYZER_PREVIOUS_PATHS = "tracealyzerPreviousPaths";
	public static final String P_TRACEALYZER_MAJOR_VERSION = "tracealyzerMajorVersion";

	public static final String P_TRACE_DIRECTORY = "traceDirectory";
	public static final String P_TRACE_FILENAME = "traceName";
	public static final String P_TARGET_IS_LITTLE_ENDIAN = "targetIsLittleEndian";
	public static final String P_AUTO_SUSPEND_TARGET = "allowTargetSuspend";
	public static final String P_MAX_TRACE_SIZE = "maxTraceSize";
	public static final String P_RTOS_TYPE = "rtosType";
}
