package vallelin.sdk.events;

/**
 * Told by a {@link FlowStep} when it completes, runs, starts and is cancelled.
 */
interface StepListener
{
    /**
     * Gets the step itself, so one listener can serve several steps.
     */
    void onCompleted(FlowStep event);

    void onRun();

    void onPause();

    void onStop();
}
