package com.nornevo.tracealyzer.target;

import com.nornevo.tracealyzer.util.IMessageHelper;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/**
 * Result of an implicit stop. It carries the stopped context and the action that undoes the stop.
 */
public final class ContextResult
{
    /**
     * The helper used to show messages to the user.
     */
    private final IMessageHelper handler;

    /**
     * Returns the helper used to show messages to the user.
     */
    public IMessageHelper getHandler()
    {
        return this.handler;
    }

    /**
     * The suspended execution context.
     */
    private final IDMContext context;

    /**
     * Returns the suspended execution context.
     */
    public IDMContext getContext()
    {
        return this.context;
    }

    /**
     * Action to perform when finished. This is done within synchronization.
     * If null, no action is done.
     */
    private final Runnable finalizer;

    /**
     * Has this finished yet (called the finalizer). This is done within synchronization.
     */
    private boolean hasFinished;

    ContextResult(IMessageHelper handler, IDMContext context, Runnable finalizer)
    {
        this.handler = handler;
        this.context = context;
        this.finalizer = finalizer;
    }

    /**
     * Resumes, if required and not already done.
     */
    public synchronized void resume()
    {
        // hasFinished is set before the finalizer runs. A second or reentrant call returns at
        // once, and the finalizer runs at most once even if it throws.
        if (this.hasFinished)
        {
            return;
        }

        this.hasFinished = true;
        if (this.finalizer != null)
        {
            this.finalizer.run();
        }
    }
}
