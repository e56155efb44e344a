package vallelin.sdk.events;

/**
 * This step produces a value based on an expression. It is useful for parts of
 * the chain that need custom logic.
 */
abstract class ValueTask<Input, Output> extends FlowStep<Input, Output> {
    /**
     * A value step needs no setup, so entering does nothing.
     */
    @Override final void onEnter() {
        // Nothing to do
    }

    @Override final Output produce(Input value) {
        // The input is ignored; the output comes only from compute.
        return compute();
    }

    @Override final void onExit() {
        // Nothing to do
    }

    @Override
    final boolean accept(Input value) {
        // True means the step completes at once with the computed value.
        return true;
    }

    @Override final void onReset() {
        // Nothing to do
    }

    /**
     * Compute the value this step outputs.
     */
    abstract Output compute();
}
