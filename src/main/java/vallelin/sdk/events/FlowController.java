/*
 * Drives one EventSeries and keeps an int state, both guarded by a private lock. advance starts
 * the series on its first call or restarts a suspended step, and pause suspends the running step.
 * cancel and release cancel the series. Each of these reports a state through setState, which
 * subclasses override to react. The states set here are 4 at first and after cancel, 1 after
 * advance, 3 after pause and 2 after release.
 */
package vallelin.sdk.events;

public abstract class FlowController
{
    private final Object lock = new Object();

    private EventSeries current;

    /**
     * With the initial 4, releasing a flow that never ran reports only 2.
     */
    private int state = 4;

    public void advance()
    {
        synchronized(lock)
        {
            if(current != null)
            {
                final EventSeries series = current;
                EventSeries.EventStep step = series.current;

                if(step == null)
                {
                    // nothing started yet, begin with the first step
                    series.iterator = series.events.iterator();
                    series.advance();
                }

                else if(step.task.isSuspended() && step.task.isSuspended())
                {
                    // start re-runs the step's onEnter hook to resume it.
                    step.task.start();
                }

                // Reported even when the current step was already running.
                setState(1);
            }
        }
    }

    /**
     * Overrides must call super to keep the stored state current; AdFlow does this first.
     */
    protected void setState(int state)
    {
        this.state = state;
    }

    public final void setFlow(final EventSeries flow)
    {
        synchronized(lock)
        {
            // Replaces the series without cancelling the previous one.
            current = flow;
        }
    }

    public void release()
    {
        synchronized(lock)
        {
            if(current != null)
            {
                current.cancel();

                // A flow already at 4 or 2 skips the extra 4, so listeners see at most 4 then 2.
                if(state != 4 && state != 2)
                {
                    state = 4;
                    setState(4);
                }
            }

            // Reported even when no series is set.
            setState(2);
        }
    }

    public void cancel()
    {
        synchronized(lock)
        {
            if(current != null)
            {
                current.cancel();
                setState(4);
            }
        }
    }

    public void pause()
    {
        synchronized(lock)
        {
            if(current != null)
            {
                EventSeries.EventStep step = current.current;

                if(step != null)
                {
                    final FlowStep task = step.task;

                    // Only a running step is suspended, so calling pause twice is harmless.
                    if(task.isRunning())
                    {
                        task.suspend();
                    }
                }

                // Reported even when no step was running.
                setState(3);
            }
        }
    }

    public final boolean isActive()
    {
        boolean result = false;

        synchronized(lock)
        {
            if(current != null)
            {
                final EventSeries series = current;
                // True only while the current step is in the running state; a suspended or not yet
                // started series counts as inactive.
                result = series.current != null && series.current.task.isRunning();
            }
        }

        return result;
    }
}
