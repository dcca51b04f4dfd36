package com.nornevo.tracealyzer.util;

/**
 * Defines helper methods used by UI elements to provide message notifications.
 */
public interface IMessageHelper
{
	/**
	 * Posts an informational message.
	 * @param title The title of the message.
	 * @param message The message text.
	 */
	void messageInformation(String title, String message);

	/**
	 * Posts a warning message.
	 * @param title The title of the message.
	 * @param message The message text.
	 */
	void messageWarning(String title, String message);

	/**
	 * Posts an error message.
	 * @param title The title of the message.
	 * @param message The message text.
	 */
	void messageError(String title, String message);

	/**
	 * Asks the user for a confirmation.
	 * @param title The title of the message.
	 * @param message The message text.
	 * @return true if the user confirmed; otherwise false.
	 */
	boolean messageConfirm(String title, String message);
}
