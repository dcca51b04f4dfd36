package com.nornevo.tracealyzer.util;

import java.util.List;

/**
 * Helper methods to be applied on String objects.
 */
public final class StringUtils
{
	/**
	 * Indicates whether or not the supplied value is a null, an empty string, or whitespace.
	 * 
	 * @param value
	 *            String value to check.
	 * @return True indcates the value is either a null, an empty string, or contains only whitespace.
	 */
	public static boolean isNullOrEmpty(String value)
	{
		if (value == null)
		{
			return true;
		}

		if (value.length() <= 0)
		{
			return true;
		}

		// trim removes only characters up to U+0020, so a string of spaces, tabs or control
		// characters counts as empty.
		if (value.trim().length() <= 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Joins all of the items in the supplied elements with the separator.
	 * 
	 * @param separator
	 *            Delimiter used to separate elements.
	 * @param removeNulls
	 *            If true, removes null elements from list.
	 * @param elements
	 *            Elements to join.
	 * 
	 * @return String representation of the elements separated by the separator.
	 */
	public static String join(String separator, boolean removeNulls, Object... elements)
	{
		boolean isFirst = true;
		StringBuilder result = new StringBuilder();

		for (Object element : elements)
		{
			// This overload drops only nulls. When removeNulls is false, a null element is
			// appended as "null".
			if (removeNulls && (element == null))
			{
				continue;
			}

			if (!isFirst)
			{
				result.append(separator);
			}

			result.append(element);
			isFirst = false;
		}

		return result.toString();
	}

	/**
	 * Joins all of the items in the supplied elements with the separator.
	 * 
	 * @param separator
	 *            Delimiter used to separate elements.
	 * @param removeNullsOrEmpty
	 *            If true, removes null, empty or whitespace-only elements from list.
	 * @param elements
	 *            Elements to join.
	 * 
	 * @return String representation of the elements separated by the separator.
	 */
	public static String join(String separator, boolean removeNullsOrEmpty, String... elements)
	{
		boolean isFirst = true;
		StringBuilder result = new StringBuilder();

		for (String element : elements)
		{
			// Also drops empty and whitespace-only elements, so join("/", true, "a", " ", null,
			// "b") gives "a/b". When the flag is false, null is appended as "null".
			if (removeNullsOrEmpty && StringUtils.isNullOrEmpty(element))
			{
				continue;
			}

			if (!isFirst)
			{
				result.append(separator);
			}

			result.append(element);
			isFirst = false;
		}

		return result.toString();
	}

	/**
	 * Joins all of the items in the supplied elements with the separator.
	 * 
	 * @param separator
	 *            Delimiter used to separate elements.
	 * @param removeNullsOrEmpty
	 *            If true, removes null, empty or whitespace-only elements from list.
	 * @param elements
	 *            Elements to join.
	 * 
	 * @return String representation of the elements separated by the separator.
	 */
	public static String join(String separator, boolean removeNullsOrEmpty, List<String> elements)
	{
		boolean isFirst = true;
		StringBuilder result = new StringBuilder();

		for (String element : elements)
		{
			// Applies the same dropping rules as the String array overload.
			if (removeNullsOrEmpty && StringUtils.isNullOrEmpty(element))
			{
				continue;
			}

			if (!isFirst)
			{
				result.append(separator);
			}

			result.append(element);
			isFirst = false;
		}

		return result.toString();
	}

	/**
	 * Removes the file extension from the supplied file.
	 * 
	 * @param filename
	 *            Name of the file whose extension is to be removed.
	 * @return Name of the file without the extension.
	 */
	public static String removeExtension(String filename)
	{
		// Only the last dot counts, so "a.tar.gz" gives "a.tar" and ".log" gives an empty string.
		// A dot in a directory part also matches when the file name itself has none.
		int index = filename.lastIndexOf(".");
		if (index < 0)
		{
			return filename;
		}

		return filename.substring(0, index);
	}
}
