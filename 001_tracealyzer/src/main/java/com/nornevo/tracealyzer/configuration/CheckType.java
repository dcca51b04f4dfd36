/*
 * Four check modes built from two flags, forced and silent; FORCE_SILENT sets both, and each
 * helper tests one flag.
 */
package com.nornevo.tracealyzer.configuration;

public enum CheckType
{
	NORMAL,
	FORCE,
	SILENT,
	FORCE_SILENT;

	public static boolean isForced(CheckType checkType)
	{
		return checkType == FORCE || checkType == FORCE_SILENT;
	}

	public static boolean isSilent(CheckType checkType)
	{
		return checkType == SILENT || checkType == FORCE_SILENT;
	}
}
