/*
 * Holds one status text plus an error or warning flag, and tells its Observable observers whenever
 * the text changes. The kinds rank: an error replaces anything, a warning is dropped while an
 * error is set, and a plain status is dropped while either flag is set. Only resetStatus lowers
 * that rank. Each accepted change is also written to the Debug log, and showMessage turns the
 * current state into an error, warning or information dialog through an IMessageHelper.
 */
package com.nornevo.tracealyzer.util;

import java.util.Observable;

public class Reporter extends Observable
{
	private final Object caller;

	private String status = "";
	private boolean isWarning;
	private boolean isError;

	public void resetStatus()
	{
		this.resetStatus(true);
	}

	private void resetStatus(boolean notify)
	{
		this.setStatus("");

		this.isError = false;
		this.isWarning = false;

		if (notify)
		{
			this.setChanged();
			this.notifyObservers();
		}
	}

	/**
	 * Returns true only when the text differs; null or whitespace-only text is stored as the empty
	 * string.
	 */
	private boolean setStatus(String status)
	{
		// Ignore if no change to error
		if (this.status.equals(status))
		{
			return false;
		}

		if (!StringUtils.isNullOrEmpty(status))
		{
			this.status = status;
		}
		else
		{
			this.status = "";
		}

		return true;
	}

	public void reportException(Exception e)
	{
		this.reportException("reportException", e);
	}

	public void reportException(String method, Exception e)
	{
		// With max 0 the status keeps just the "Error (class): message" line, while Debug.println
		// logs up to ten stack frames.
		boolean changed = this.setStatus(Debug.formatException(e, 0));
		// Flags change even when the text is the same, but observers hear only of a text change.
		this.isWarning = false;
		this.isError = true;

		if (changed)
		{
			Debug.println(this.caller, method, e);

			this.setChanged();
			this.notifyObservers();
		}
	}
	
	public void reportError(String error)
	{
		this.reportError("reportError", error);
	}

	public void reportError(String method, String error)
	{
		boolean changed = this.setStatus(error);
		this.isWarning = false;
		this.isError = true;

		if (changed)
		{
			Debug.println(this.caller, method, error);

			this.setChanged();
			this.notifyObservers();
		}
	}
	
	public void reportWarning(String warning)
	{
		this.reportWarning("reportWarning", warning);
	}

	public void reportWarning(String method, String warning)
	{
		// The guard needs non-empty text too, so an error with empty text does not block warnings.
		if (!StringUtils.isNullOrEmpty(this.getStatus()) && this.isError)
		{
			Debug.println(this, method, String.format("Ignoring (due to Error already set) message: %s", warning));

			return;
		}

		boolean changed = this.setStatus(warning);
		this.isWarning = true;
		this.isError = false;

		if (changed)
		{
			Debug.println(this.caller, method, warning);

			this.setChanged();
			this.notifyObservers();
		}
	}

	public void reportStatus(String status)
	{
		this.reportStatus("reportStatus", status);
	}
	
	public void reportStatus(String method, String status)
	{
		// Statuses are dropped while an error or warning with text is set; call resetStatus first
		// to show one.
		if (!StringUtils.isNullOrEmpty(this.getStatus()) && (this.isError || this.isWarning))
		{
			Debug.println(this, method, String.format("Ignoring (due to Error or Warning already set) message: %s", status));

			return;
		}

		boolean changed = this.setStatus(status);
		this.isWarning = false;
		this.isError = false;

		if (changed)
		{
			Debug.println(this.caller, method, status);

			this.setChanged();
			this.notifyObservers();
		}
	}

	public String getStatus()
	{
		return this.status;
	}

	public boolean isWarning()
	{
		return this.isWarning;
	}

	public boolean isError()
	{
		return this.isError;
	}

	public Reporter(Object caller)
	{
		super();

		this.caller = caller;

		this.status = "";
		// Passes false because no observer can be registered during construction.
		this.resetStatus(false);
	}

	/**
	 * Displays either an error message or a warning message to the user based
	 * on flags that indicate what type of message should be displayed.
	 * 
	 * @param helper
	 *            method used to display the message
	 * @param showStatus
	 *            indicates whether or not to show the a status message
	 * @param showWarning
	 *            indicates whether or not to show the a warning message
	 * @param showError
	 *            indicates whether or not to show the a error message
	 */
	private void showMessage(IMessageHelper helper, boolean showStatus, boolean showWarning, boolean showError)
	{
		if (helper == null)
		{
			return;
		}

		// Error wins over warning, so a state with both flags shows only the error dialog.
		if (this.isError && showError)
		{
			helper.messageError("Error", this.getStatus());
		}
		else if (this.isWarning && showWarning)
		{
			helper.messageWarning("Warning", this.getStatus());
		}
		else if (showStatus)
		{
			helper.messageInformation("Status", this.getStatus());
		}
	}

	/**
	 * With no flag set, nothing is shown.
	 */
	public void showErrorWarningMessage(IMessageHelper helper)
	{
		this.showMessage(helper, false, true, true);
	}

	public void showMessage(IMessageHelper helper)
	{
		this.showMessage(helper, true, true, true);
	}
}
