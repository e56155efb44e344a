/*
 * Runs one of two steps chosen by a predicate on the input and registers itself as listener on
 * both, so the chosen step's completion finishes this step. It then exposes that step's output as
 * its own.
 */
package vallelin.sdk.events;

/**
 * This step evaluates a predicate on its input and runs the matching
 * step based on the outcome.
 */
final class BranchTask<Input, Output> extends FlowStep<Input, Output>
        implements StepListener {
    private final Predicate<Input> predicate;
    private final FlowStep<Input, Output> ifTrue, ifFalse;

    private FlowStep<Input, Output> selected;
    private boolean paused;

    public BranchTask(Predicate<Input> predicate, FlowStep<Input, Output> ifTrue,
                      FlowStep<Input, Output> ifFalse) {
        this.predicate = predicate;
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;

        if (this.ifTrue != null) {
            this.ifTrue.listener = this;
        }

        if (this.ifFalse != null) {
            this.ifFalse.listener = this;
        }
    }

    @Override final void onEnter() {
        if (selected != null) {
            selected.start();
        }
    }

    @Override
    public final void onRun() {
        paused = false;
    }

    @Override
    public final void onPause() {
        paused = false;
    }

    @Override
    public final void onStop() {
        // Only onStop sets this flag. While it is set, onReset leaves the selected step
        // uncancelled.
        paused = true;
    }

    @Override
    public final void onCompleted(FlowStep task) {
        task.cancel();
        finish();
    }

    @Override final Output produce(Input value) {
        return selected != null ? selected.output : null;
    }

    @Override final void onExit() {
        if (selected != null) {
            selected.suspend();
        }
    }

    @Override final boolean accept(Input value) {
        // For example, a false test with ifFalse null leaves selected null, so accept returns true
        // and produce yields null.
        selected = predicate.test(value) ? ifTrue : ifFalse;

        if (selected != null) {
            selected.submit(value);
            // Returning false keeps this step waiting until the branch reports back through
            // onCompleted.
            return false;
        }

        return true;
    }

    @Override final void onReset() {
        if (selected != null && !paused) {
            selected.cancel();
        }
    }
}
