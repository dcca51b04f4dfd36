package com.nornevo.tracealyzer.util;

/**
 * Defines helper methods used by UI elements to provide message notifications.
 */
public interface IMessageHelper
{
	/**
	 * Reports an exception through the reporter.
	 * @param reporter The reporter; may be null.
	 * @param caller The object or class that reports.
	 * @param method The reporting method.
	 * @param e The exception.
	 */
	void reportException(Reporter reporter, Object caller, String method, Exception e);

	/**
	 * Reports an error through the reporter.
	 * @param reporter The reporter; may be null.
	 * @param caller The object or class that reports.
	 * @param method The reporting method.
	 * @param text The error text.
	 */
	void reportError(Reporter reporter, Object caller, String method, String text);

	/**
	 * Reports a warning through the reporter.
	 * @param reporter The reporter; may be null.
	 * @param caller The object or class that reports.
	 * @param method The reporting method.
	 * @param text The warning text.
	 */
	void reportWarning(Reporter reporter, Object caller, String method, String text);

	/**
	 * Posts an error message for an exception.
	 * @param title The title of the message.
	 * @param e The exception.
	 */
	void messageException(String title, Exception e);

	/**
	 * Posts an informational message.
	 * @param title The title of the message.
	 * @param message The message text.
	 */
	void messageInformation(String title, String message);

	/**
	 * Posts an informational message; a failure to show it goes to the reporter.
	 * @param reporter The reporter; may be null.
	 * @param title The title of the message.
	 * @param message The message text.
	 */
	void messageInformation(Reporter reporter, String title, String message);

	/**
	 * Posts a warning message.
	 * @param title The title of the message.
	 * @param message The message text.
	 */
	void messageWarning(String title, String message);

	/**
	 * Posts a warning message; a failure to show it goes to the reporter.
	 * @param reporter The reporter; may be null.
	 * @param title The title of the message.
	 * @param message The message text.
	 */
	void messageWarning(Reporter reporter, String title, String message);

	/**
	 * Posts an error message.
	 * @param title The title of the message.
	 * @param message The message text.
	 */
	void messageError(String title, String message);

	/**
	 * Posts an error message; a failure to show it goes to the reporter.
	 * @param reporter The reporter; may be null.
	 * @param title The title of the message.
	 * @param message The message text.
	 */
	void messageError(Reporter reporter, String title, String message);

	/**
	 * Asks the user for a confirmation.
	 * @param title The title of the message.
	 * @param message The message text.
	 * @return true if the user confirmed; otherwise false.
	 */
	boolean messageConfirm(String title, String message);

	/**
	 * Asks the user for a confirmation; a failure to ask goes to the reporter.
	 * @param reporter The reporter; may be null.
	 * @param title The title of the message.
	 * @param message The message text.
	 * @return true if the user confirmed; otherwise false.
	 */
	boolean messageConfirm(Reporter reporter, String title, String message);

	/**
	 * Asks the user a yes/no question.
	 * @param title The title of the message.
	 * @param message The message text.
	 * @return true if the user answered yes; otherwise false.
	 */
	boolean messageQuestion(String title, String message);

	/**
	 * Asks the user a yes/no question; a failure to ask goes to the reporter.
	 * @param reporter The reporter; may be null.
	 * @param title The title of the message.
	 * @param message The message text.
	 * @return true if the user answered yes; otherwise false.
	 */
	boolean messageQuestion(Reporter reporter, String title, String message);
}
