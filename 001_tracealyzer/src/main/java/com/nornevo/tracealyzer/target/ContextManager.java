/*
 * A single shared tracker that records the most recent debug execution context seen in suspend or
 * resume events across all DSF sessions, and hands callers that context in a suspended state. The
 * constructor subscribes to session start and end, and attaches the event handlers to sessions
 * that are already active. sessionStarted attaches them to later sessions. The two handleEvent
 * methods replace the volatile currentEdmContext. sessionEnded clears it once its session fails
 * validation. getSuspendedContextAsync runs getContext in a background Job, and the callback gets
 * a ContextResult whose resume() resumes the target only when this class did the suspending.
 * Reporter status text is what every error callback receives.
 */
package com.nornevo.tracealyzer.target;

import com.nornevo.tracealyzer.core.Activator;
import com.nornevo.tracealyzer.preferences.Preferences;
import com.nornevo.tracealyzer.readers.ErrorType;
import com.nornevo.tracealyzer.readers.ICallback;
import com.nornevo.tracealyzer.util.Debug;
import com.nornevo.tracealyzer.util.IMessageHelper;
import com.nornevo.tracealyzer.util.Ref;
import com.nornevo.tracealyzer.util.Reporter;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.DsfSession.SessionEndedListener;
import org.eclipse.cdt.dsf.service.DsfSession.SessionStartedListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Manages the Debug Context for "implicit stop" functionality.
 */
public final class ContextManager implements SessionStartedListener, SessionEndedListener
{
    // Common Strings
    private static final String SESSION_FOR_CURRENT_CONTEXT_ENDED = "Session for current Context ended";
    private static final String CONTEXT_FOR = "Context for";
    private static final String UNABLE_TO_SUSPEND_CONTEXT = "Unable to suspend context";
    private static final String SUSPEND_CANCELED_BY_USER = "Suspend canceled by user";
    private static final String UNABLE_TO_RETRIEVE_SESSION_BY_ID = "Unable to retrieve session by id";
    private static final String UNABLE_TO_FIND_RUN_CONTROL_FROM_SESSION_TRACKER = "Unable to find run control from session tracker";
    private static final String STATUS_NO_CONTEXT = "No debug context found";

    // Singleton Pattern
    private static ContextManager instance;

    /**
     * Holds the latest status or error text; each callback.onError call passes its getStatus(), so
     * messages reported just before describe the failure.
     */
    private final Reporter reporter;

    /**
     * The currently active Execution context. This is set on a suspend/resume
     * event with a valid, different context, and set to null when its session ends.
     */
    private volatile IExecutionDMContext currentEdmContext;

    public Reporter getReporter()
    {
        return this.reporter;
    }

    /**
     * Reached only through getInstance. The warning is reported first because no suspend or resume
     * event has been seen yet, so no context exists.
     */
    private ContextManager()
    {
        Debug.println(this, "ctor", "Listening for sessions");

        this.reporter = new Reporter(this);

        this.reporter.reportWarning(STATUS_NO_CONTEXT);

        // Subscribe to start/end session events
        DsfSession.addSessionEndedListener(this);
        // Both subscriptions come before the scan of active sessions, so a session that starts
        // after the scan is still caught by sessionStarted.
        DsfSession.addSessionStartedListener(this);

        // We might already be debugging, so check all active sessions
        for (DsfSession ses : DsfSession.getActiveSessions())
        {
            // Only sessions that are still active get the event handlers attached.
            if (ses.isActive())
            {
                Debug.println(this, "ctor", String.format("Adding listener to session %s", ses.getId()));
                ses.addServiceEventListener(this, null);
            }
        }
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still build a single instance and
     * register the listeners once.
     */
    public synchronized static ContextManager getInstance()
    {
        if (ContextManager.instance == null)
        {
            ContextManager.instance = new ContextManager();
        }

        return ContextManager.instance;
    }

    /**
     * Performs the implicit stop, doing the actual work.
     */
    public void getSuspendedContextAsync(final IMessageHelper handler, final ICallback<ContextResult> callback)
    {
        Debug.println(ContextManager.class, "getSuspendedContextAsync", "Called");

        // The job maps getContext's tri-state result: null (user declined) gives
        // USER_NOT_SUSPENDED; true gives OK; false or any exception falls through to
        // NO_DEBUG_SESSION with the reporter's current status.
        Job job = new Job("Context Manager Job")
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                try
                {
                    Boolean result = ContextManager.this.getContext(handler, callback);

                    if (result == null)
                    {
                        // User denied suspend
                        callback.onError(ErrorType.USER_NOT_SUSPENDED, ContextManager.this.reporter.getStatus());
                        return Status.CANCEL_STATUS;
                    }
                    else if (result.booleanValue())
                    {
                        // True does not mean the callback has already run: when a suspend was
                        // requested, success or failure reaches the callback later from the
                        // RequestMonitor on the session executor.
                        return Status.OK_STATUS;
                    }
                }
                catch (Exception ex)
                {
                    // The exception text becomes the reporter status, which the NO_DEBUG_SESSION
                    // error below then carries.
                    ContextManager.this.reporter.reportException(ex);
                }

                callback.onError(ErrorType.NO_DEBUG_SESSION, ContextManager.this.reporter.getStatus());

                return Status.CANCEL_STATUS;
            }
        };

        // A system job stays out of the progress UI; SHORT priority lets it run ahead of longer
        // jobs.
        job.setSystem(true);
        job.setPriority(Job.SHORT);
        job.schedule();
    }

    /**
     * Gets the context, or null if user denied suspend,
     * or false if no debug session present.
     */
    private Boolean getContext(final IMessageHelper handler, final ICallback<ContextResult> callback)
    {
        // The volatile field is read once, so an event or sessionEnded changing it mid-call cannot
        // mix two contexts within this method.
        final IExecutionDMContext context = this.currentEdmContext;

        if (context == null)
        {
            this.reporter.reportError(STATUS_NO_CONTEXT);
            return false;
        }

        String sessionId = context.getSessionId();
        final DsfSession session = DsfSession.getSession(sessionId);

        if (session == null)
        {
            this.reporter.reportError(String.format("%s: %s", UNABLE_TO_RETRIEVE_SESSION_BY_ID, sessionId));
            return false;
        }

        // The tracker is needed only to look up run control and is disposed straight away; the
        // service reference is kept for the suspend and resume calls.
        DsfServicesTracker tracker = new DsfServicesTracker(Activator.getContext(), session.getId());
        final IRunControl runControl = tracker.getService(IRunControl.class);
        tracker.dispose();

        if (runControl == null)
        {
            this.reporter.reportError(UNABLE_TO_FIND_RUN_CONTROL_FROM_SESSION_TRACKER);
            return false;
        }

        // If the target was stopped by something else, the finalizer is a no-op, so
        // ContextResult.resume() will not resume a target this class did not suspend.
        if (runControl.isSuspended(context))
        {
            // The target was already stopped. Call callback now, with no final action.
            Debug.println(this, "getSuspendedContextAsync", "Already suspended");
            callback.onSuccess(new ContextResult(handler, context, new Runnable()
            { // Does nothing
                @Override
                public void run()
                {
                    Debug.println(ContextManager.class, "onSuccess.run", "Doing nothing; did not suspend");
                }
            }));

            return true;
        }

        // With automatic suspend off, the user is asked through the handler; declining returns
        // null, which the job turns into USER_NOT_SUSPENDED.
        if (!Preferences.getInstance().getAutoSuspendTarget())
        {
            // Have loaded preferences, have not set to always suspend => ask user
            final boolean userDeclined = !handler.
                    messageConfirm(
                            "Confirm Suspend",
                            "Target is currently running, should it be suspended?" + System.lineSeparator() + "(Set Automatic Suspend Target in the Preferences to hide this question)");

            if (userDeclined)
            {
                this.reporter.reportWarning(SUSPEND_CANCELED_BY_USER);
                return null;
            }
        }

        // Attempt to suspend the running target
        runControl.suspend(
                context,
                new RequestMonitor(session.getExecutor(), null)
                {
                    @Override
                    protected void handleSuccess()
                    {
                        // The success path goes through sendSuccess, so the resulting
                        // ContextResult resumes the target when released.
                        Debug.println(ContextManager.class, "suspend.handleSuccess", "Successfully suspended");
                        sendSuccess(handler, runControl, session, context, callback);
                    }

                    @Override
                    protected void handleError()
                    {
                        // A failed suspend request may still leave the context stopped, so the
                        // state is checked again before the failure is reported.
                        if (runControl.isSuspended(context))
                        {
                            // There was an error, but the thread is suspended. Still count as OK.
                            Debug.println(ContextManager.class, "suspend.handleError", "Unable to suspend, but is suspended now");
                            sendSuccess(handler, runControl, session, context, callback);
                        }
                        else
                        { // Failed completely to suspend the target
                            ContextManager.this.reporter.reportError(String.format("%s (%s)", UNABLE_TO_SUSPEND_CONTEXT, context.getClass().getName()));
                            callback.onError(ErrorType.SUSPEND_TARGET_FAILED, ContextManager.this.reporter.getStatus());
                        }
                    }
                });

        // Means the suspend was requested, not that it has finished; the outcome goes to the
        // callback from the monitor above.
        return true;
    }

    /**
     * Wraps the context in a ContextResult whose finalizer resumes it. ContextResult.resume() runs
     * the finalizer at most once, so each result triggers at most one resume.
     */
    private void sendSuccess(final IMessageHelper handler, final IRunControl runControl,
            final DsfSession session, final IExecutionDMContext context, ICallback<ContextResult> callback)
    {
        callback.onSuccess(new ContextResult(handler, context, new Runnable()
        {
            @Override
            public void run()
            {
                Debug.println(ContextManager.class, "onSuccess.run", "Called");

                try
                {
                    // The resume outcome is only logged; neither success nor failure reaches the
                    // original callback, which has already completed.
                    runControl.resume(
                            context,
                            new RequestMonitor(session.getExecutor(), null)
                            {
                                @Override
                                protected void handleSuccess()
                                { // Do nothing
                                    Debug.println(ContextManager.class, "onSuccess.run", "Successfully resumed");
                                }

                                @Override
                                protected void handleError()
                                { // Do nothing
                                    Debug.println(ContextManager.class, "onSuccess.run", "Error resuming");
                                }
                            });
                }
                catch (Exception ex)
                {
                    // A throw from resume() is logged and swallowed so it does not propagate out
                    // of ContextResult.resume().
                    Debug.println(ContextManager.class, "onSuccess.run", ex);
                }
            }
        }));
    }

    /**
     * Returns true only when the context is non-null and its session both exists and is active.
     * When sessionName is given, it is first set to "No Session" and overwritten with the real
     * name once a session is found. The outcome reason is logged in the finally block.
     */
    private boolean validateContext(IExecutionDMContext edmc, String method, Ref<String> sessionName)
    {
        if (sessionName != null)
        {
            // Preset so callers still get a readable name on the early-return paths.
            sessionName.value = getSessionName(null);
        }

        String reason = null;

        try
        {
            if (edmc == null)
            {
                reason = "No Execution context";
                return false;
            }

            DsfSession session = DsfSession.getSession(edmc.getSessionId());

            if (session == null)
            {
                reason = "No Session for id " + edmc.getSessionId();
                return false;
            }

            if (!session.isActive())
            {
                reason = "Inactive Session";
                return false;
            }

            String name = getSessionName(session);

            if (sessionName != null)
            {
                sessionName.value = name;
            }

            reason = String.format("Valid %s", name);
        }
        finally
        {
            // Example: a null edmc sets reason to "No Execution context" and logs "Context null:
            // No Execution context". If an exception escapes before any reason is set, nothing is
            // logged.
            if (reason != null)
            {
                Debug.println(this, String.format("validateContext(%s)", method), String.format("Context %s: %s", edmc == null ? "null" : edmc.getClass().getName(), reason));
            }
        }

        return true;
    }

    /**
     * Attaching here covers sessions started after construction; the constructor covered those
     * that were already active.
     */
    @Override
    public void sessionStarted(DsfSession session)
    {
        Debug.println(this, "sessionStarted", String.format("Adding listener to %s", getSessionName(session)));
        session.addServiceEventListener(this, null);
    }

    /**
     * The current context is cleared only if it fails validation, for example when its session can
     * no longer be looked up or is inactive. Ending an unrelated session leaves it in place.
     */
    @Override
    public void sessionEnded(DsfSession session)
    {
        Debug.println(this, "sessionEnded", String.format("Removing listener from %s", getSessionName(session)));
        session.removeServiceEventListener(this);

        IExecutionDMContext edmc = this.currentEdmContext;
        if (edmc != null && !this.validateContext(edmc, "sessionEnded", null))
        {
            this.reporter.reportWarning(SESSION_FOR_CURRENT_CONTEXT_ENDED);
            this.currentEdmContext = null;
        }
    }

    @DsfServiceEventHandler
    public void handleEvent(ISuspendedDMEvent event)
    {
        Debug.println(this, "handleEvent(ISuspendedDMEvent)", String.format("Event: %s", event.getClass().getName()));
        // Clears the previous status, so an earlier error does not stick once a new event arrives.
        this.reporter.resetStatus();

        IExecutionDMContext edmc = event.getDMContext();
        Ref<String> name = new Ref<String>();
        if (!this.validateContext(edmc, "handleEvent(ISuspendedDMEvent)", name))
        {
            return;
        }

        // Reference comparison: a distinct but equal context object still counts as a change and
        // is reported again.
        if (this.currentEdmContext != edmc)
        {
            this.reporter.reportStatus(String.format("%s %s", CONTEXT_FOR, name.value));

            // Only sync on non-same contexts
            this.currentEdmContext = edmc;
            Debug.printlnSpam(this, "handleEvent(ISuspendedDMEvent)", "Changed current Execution context");
        }
        else
        {
            Debug.printlnSpam(this, "handleEvent(ISuspendedDMEvent)", "Kept current Execution context");
        }
    }

    /**
     * Resume events update the context as well, so a running target is tracked and getContext may
     * then suspend it.
     */
    @DsfServiceEventHandler
    public void handleEvent(IResumedDMEvent event)
    {
        Debug.println(this, "handleEvent(IResumedDMEvent)", String.format("Event: %s", event.getClass().getName()));
        this.reporter.resetStatus();

        IExecutionDMContext edmc = event.getDMContext();
        Ref<String> name = new Ref<String>();
        if (!this.validateContext(edmc, "handleEvent(IResumedDMEvent)", name))
        {
            return;
        }

        if (this.currentEdmContext != edmc)
        {
            this.reporter.reportStatus(String.format("%s %s", CONTEXT_FOR, name.value));

            this.currentEdmContext = edmc;
            Debug.printlnSpam(this, "handleEvent(IResumedDMEvent)", "Changed current Execution context");
        }
        else
        {
            Debug.printlnSpam(this, "handleEvent(IResumedDMEvent)", "Kept current Execution context");
        }
    }

    /**
     * Example: a session with id "3" and owner "ownerA" gives "Session 3 (ownerA)"; null gives "No
     * Session".
     */
    private static String getSessionName(DsfSession session)
    {
        if (session == null)
        {
            return "No Session";
        }

        return String.format("Session %s (%s)", session.getId(), session.getOwnerId());
    }
}
