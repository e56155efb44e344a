/*
 * Base step that takes one input and produces one output. submit stores the input and hands it to
 * accept; if accept returns true it calls finish at once, otherwise the subclass calls finish
 * later. finish computes the output from the stored input and notifies the listener. The onEnter,
 * onExit and onReset hooks run from start, suspend and cancel.
 */
package vallelin.sdk.events;

public abstract class FlowStep<Input, Output>
{
    Output output;

    private Input input;

    /**
     * 3 running, 2 suspended, 1 cancelled, 0 before any call.
     */
    private int state;

    StepListener listener;

    void onEnter()
    {
        // NO-OP
    }

    abstract Output produce(Input input);

    public final void start()
    {
        onEnter();
        state = 3;

        if(listener != null)
        {
            listener.onPause();
        }
    }

    void onExit()
    {
        // NO-OP
    }

    abstract boolean accept(Input input);

    public final void suspend()
    {
        onExit();
        state = 2;
    }

    void onReset()
    {
        // NO-OP
    }

    public final void submit(Input input)
    {
        // The input is saved before accept because finish can run inside accept and passes the
        // saved input to produce.
        this.input = input;
        final boolean finished = accept(input);
        state = 3;

        if(listener != null)
        {
            listener.onRun();
        }

        if(finished)
        {
            finish();
        }
    }

    public final void cancel()
    {
        onReset();
        state = 1;

        if(listener != null)
        {
            listener.onStop();
        }
    }

    protected final void finish()
    {
        // The output is stored in the package-visible field before the listener is told.
        output = produce(input);

        if(listener != null)
        {
            listener.onCompleted(this);
        }
    }

    public final boolean isRunning()
    {
        return state == 3;
    }

    public final boolean isSuspended()
    {
        return state == 2;
    }

    @Override
    public String toString()
    {
        return "Event: " + this.getClass().getSimpleName();
    }
}
