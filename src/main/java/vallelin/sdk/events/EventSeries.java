package vallelin.sdk.events;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import vallelin.sdk.util.Utils;

/**
 * Runs a series of event steps one after another.
 */
public final class EventSeries implements StepListener {
    /**
     * Steps in the order they were added, the first one included.
     */
    final Queue<? extends EventStep> events;
    Iterator<? extends EventStep> iterator;
    EventStep current;

    /**
     * Create the EventSeries object.
     *
     * @param events The events to be set to the iterator.
     */
    private EventSeries(Queue<? extends EventStep> events) {
        // Fails fast on a null queue.
        Utils.requireNonNull(events, "Events can not be null in an EventSeries.");
        this.events = events;
        // One iterator per series, so a series runs through its events only once.
        iterator = events.iterator();
    }

    /**
     * Start the chain for the list of events.
     *
     * @param head The first event we care about to start the events.
     * @return The event chain object we will use to iterate over.
     */
    public static <HeadToResult> EventChain<?, HeadToResult> start(
            FlowStep<?, HeadToResult> head) {
        // The first event is special, so we make an initial step.
        return new InitialEventStep<>(head);
    }

    /**
     * Cancel the series.
     */
    public final void cancel() {
        // Clearing current first means a callback during finish sees no current event.
        final EventStep toCancel = current;
        current = null;
        if (toCancel != null) {
            // Detached so cancelling does not call onCompleted and advance the series.
            toCancel.getTask().listener = null;
            toCancel.finish(); // Cancels the task if it is still active.
        }
    }

    @Override
    public final void onCompleted(FlowStep task) {
        // Any completed step moves the series to the next event.
        advance();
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

    /**
     * Start or bump the series. Will kill any current events.
     */
    final void advance() {
        // Cleared before finish, which may call back into this series.
        final EventStep toCancel = current;
        current = null;

        if (toCancel != null) {
            toCancel.getTask().listener = null;
            toCancel.finish(); // Cancels the task if it is still active.
        }

        if (iterator.hasNext()) {
            current = iterator.next();
            current.getTask().listener = this;
            // The event's input is read now, so a source step's output is taken after that step
            // has run.
            current.task.submit(current.value());
        }
    }

    /**
     * Helper class to execute an event once it has been started and completed
     * or cancelled.
     */
    abstract static class EventStep<Input, Type> {
        FlowStep<Input, Type> task;

        /**
         * The task may be null only if no method of this step is used.
         */
        public EventStep(FlowStep<Input, Type> task) {
            this.task = task;
        }

        public FlowStep<Input, Type> getTask() {
            return task;
        }

        /**
         * The input given to the task when the series reaches this event.
         */
        abstract Input value();

        public final void finish() {
            // Cancel the task if it is still running or suspended.
            if (task.isRunning() || task.isSuspended()) {
                task.cancel();
            }

            // Otherwise, the event has already completed.
        }
    }

    /**
     * A pointer to an event FlowStep and a chain builder capable of setting the
     * type of the event.
     */
    public abstract static class EventChain<Input, ToResult> extends EventStep<Input, ToResult> {
        private final FlowStep<Input, ToResult> step;
        /**
         * Shared by every link built from the same start, so all links add to one queue.
         */
        private final Queue<EventChain> steps;

        public EventChain(Queue<EventChain> steps,
                                        FlowStep<Input, ToResult> step) {
            super(step);
            this.step = step;
            this.steps = steps;
        }

        /**
         * Add the next step.
         */
        public final <NextResult> EventChain<ToResult, NextResult> then(
                FlowStep<ToResult, NextResult> step) {
            // Source of the next step is the output of this step
            final SourceEventStep next = new SourceEventStep<>(steps, this.step, step);
            addStep(next);
            return next;
        }

        /**
         * A branch based on the predicate.
         */
        public final <NextResult> EventChain<ToResult, NextResult> branch(
                Predicate<ToResult> predicate,
                FlowStep<ToResult, NextResult> ifTrue, FlowStep<ToResult, NextResult> ifFalse) {
            // Both branches read the same input, this step's output.
            final BranchTask<ToResult, NextResult> branch = new BranchTask<>(predicate, ifTrue, ifFalse);
            // Source of the next step is the output of this step
            final SourceEventStep next = new SourceEventStep<>(steps, this.step, branch);
            addStep(next);
            return next;
        }

        /**
         * Add the step.
         */
        public final void addStep(EventChain step) {
            steps.add(step);
        }

        /**
         * End the series of events with this one.
         */
        public final EventSeries endWith(FlowStep<ToResult, ?> step) {
            // The final step is queued like the others; the series then owns the whole queue.
            addStep(new SourceEventStep(steps, this.step, step));
            // Each call builds a new series over the same queue, with its own iterator.
            return new EventSeries(steps);
        }
    }

    /**
     * A step whose input is the output of a source step.
     */
    private static final class SourceEventStep<FromEventResult, ToEventResult>
            extends EventChain<FromEventResult, ToEventResult> {
        private final FlowStep<?, FromEventResult> source;

        SourceEventStep(Queue<EventChain> steps, FlowStep<?, FromEventResult> source,
                        FlowStep<FromEventResult, ToEventResult> task) {
            super(steps, task);
            this.source = source;
        }

        @Override
        final FromEventResult value() {
            // Read when the event starts, not when the chain is built.
            return source.output;
        }
    }


    /**
     * This initial event is the first link.
     */
    private static final class InitialEventStep<InitialInput, ToResult>
            extends EventChain<InitialInput, ToResult> {
        /**
         * The first step always receives null as its input.
         */
        private final InitialInput value = null;

        InitialEventStep(FlowStep<InitialInput, ToResult> task) {
            super(new LinkedList<EventChain>(), task);
            // The first link adds itself so the series starts with the head step.
            addStep(this);
        }

        final InitialInput value() {
            return value;
        }
    }
}
