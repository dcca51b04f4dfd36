package com.nornevo.tracealyzer.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides helper methods to manage and notify action listeners.
 */
public abstract class ActionProvider
{
	/**
	 * The action listeners.
	 */
	private List<ActionListener> listeners = new LinkedList<ActionListener>();

	/**
	 * Adds an action listener.
	 * @param listener The listener to add.
	 */
	public void addListener(ActionListener listener)
	{
		// Throw exception if the listener is invalid
		if (listener == null)
		{
			throw new IllegalArgumentException("listener");
		}

		// Add the listener if it is not already a member
		synchronized (this.listeners)
		{
			// Keeps each listener registered at most once, so adding the same listener again does
			// not produce duplicate notifications.
			if (!this.listeners.contains(listener))
			{
				this.listeners.add(listener);
			}
		}
	}

	/**
	 * Removes the supplied action listener.
	 * @param listener The listener to remove.
	 */
	public void removeListener(ActionListener listener)
	{
		// Throw exception if the listener is invalid
		if (listener == null)
		{
			throw new IllegalArgumentException("listener");
		}

		// Remove the listener
		synchronized (this.listeners)
		{
			this.listeners.remove(listener);
		}
	}

	/**
	 * Notifies the action listeners.
	 * @param id The id of the invoked action.
	 * @param command The name of the invoked action.
	 */
	protected void notifyListeners(int id, String command)
	{
		// Notification holds the same lock as add and remove, so other threads cannot change the
		// list meanwhile. A listener may add or remove listeners from its callback, so a copy is
		// iterated. Every listener receives the same event object.
		synchronized (this.listeners)
		{
			// Builds the event
			ActionEvent ae = new ActionEvent(this, id, command);

			// Invoke each listener
			for (ActionListener listener : new LinkedList<ActionListener>(this.listeners))
			{
				// Do not let any errors interfere with notifications
				try
				{
					// A listener that throws an Exception does not stop later listeners from being
					// notified. Errors are not caught.
					listener.actionPerformed(ae);
				}
				catch (Exception ex)
				{
					// Ignore
				}
			}
		}
	}
}
