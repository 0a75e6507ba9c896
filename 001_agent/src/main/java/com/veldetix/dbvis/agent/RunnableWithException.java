/*
 * Wraps a Runnable with an Exception created alongside it, so a failure in the task is logged with
 * the stack of the code that built the wrapper.
 */
package com.veldetix.dbvis.agent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RunnableWithException implements Runnable
{
    private final Runnable r;
    private final Exception e;
    protected final Logger log = Logger.getLogger(getClass().getName());


    public RunnableWithException(Runnable r, Exception e)
    {
        this.r = r;
        this.e = e;
    }

    @Override
    public void run()
    {
        try {
            r.run();
        } catch (Throwable t) {
            // Attach the failure to the exception captured at creation time so the submitting stack is logged too
            e.initCause(t);
            log.log(Level.WARNING, "dbvis-agent", e);
            // Rethrowing keeps the original failure visible to the caller.
            throw t;
        }
    }

}
