package vallelin.sdk.events;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * This step takes one or more steps, runs them to completion in the order
 * they were given, and reports its output when the entire chain completes.
 */
final class ChainTask<Input, Output> extends FlowStep<Input, Output>
        implements StepListener {
    /**
     * Steps run in insertion order; the queue is shared with every builder in the chain, so it
     * holds all steps from the first to the one given to build.
     */
    private final Queue<FlowStep> queue;

    private Iterator<FlowStep> iterator;
    private FlowStep current;
    private Output result;

    ChainTask(Queue<FlowStep> queue) {
        this.queue = queue;
    }

    /**
     * Start a builder for a step chain.
     */
    public static <FirstInput, FirstOutput> ChainBuilder<FirstInput, FirstOutput> builder(
            FlowStep<FirstInput, FirstOutput> step) {
        // Each builder appends to this one list, so then and build add to the same chain.
        return new ChainBuilder<>(new LinkedList<FlowStep>(), step);
    }

    @Override final void onEnter() {
        if (current != null) {
            current.start();
        }
    }

    @Override
    public final void onRun() {

    }

    @Override
    public final void onPause() {

    }

    @Override
    public final void onStop() {

    }

    @Override
    public final void onCompleted(FlowStep task) {
        // Kept so its output can be passed on after current moves to the next step.
        final FlowStep tmp = current;

        // Detach and cancel the step that just finished
        tmp.listener = null;
        // Cancelling after detaching the listener keeps the cancelled step from calling back into
        // this chain.
        tmp.cancel();

        // An exhausted iterator leaves current null, which marks the chain as finished.
        current = iterator.hasNext() ? iterator.next() : null;

        if (current != null) {
            current.listener = this;

            // The next step receives the output of the finished step
            current.submit(tmp.output);
        } else {
            // The last step's output becomes the chain's output; produce returns it.
            result = (Output) tmp.output;
            finish();
        }
    }

    /**
     * The input is ignored because the chain's output is the final step's output, not a value
     * derived from this input.
     */
    @Override final Output produce(Input value) {
        return result;
    }

    @Override final void onExit() {
        if (current != null) {
            current.suspend();
        }
    }

    @Override final boolean accept(Input value) {
        // Each submit restarts from the first step. The queue is never empty when built by the
        // builder, so next does not throw here.
        iterator = queue.iterator();
        current = iterator.next();
        current.listener = this;
        current.submit(value);

        // False means the chain finishes later, through onCompleted on the last step.
        return false;
    }

    /**
     * Detaching before cancel stops the cancelled step from advancing the chain.
     */
    @Override final void onReset() {
        if (current != null) {
            current.listener = null;
            current.cancel();
        }

        current = null;
    }

    /**
     * A builder of step chains.
     */
    public static final class ChainBuilder<Input, ToResult> {
        final Queue<FlowStep> queue;

        /**
         * Adds the step to the shared queue as a side effect of construction.
         */
        public ChainBuilder(Queue<FlowStep> queue, FlowStep<Input, ToResult> initial) {
            this.queue = queue;
            queue.add(initial);
        }

        /**
         * Add a step to this chain.
         */
        public final <NextResult> ChainBuilder<ToResult, NextResult> then(
                FlowStep<ToResult, NextResult> step) {
            // The new builder shares this queue, so the earlier builder stays linked to the same
            // chain.
            return new ChainBuilder<>(queue, step);
        }

        /**
         * Add the last step and create the task that runs the whole chain.
         *
         * @return The chain task.
         */
        public final <NextResult> ChainTask<ToResult, NextResult> build(
                FlowStep<ToResult, NextResult> step) {
            queue.add(step);
            return new ChainTask<>(queue);
        }
    }
}
