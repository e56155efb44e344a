package vallelin.sdk.events;

/**
 * This is a FlowStep that consumes data and does nothing more, the shape of the received data is
 * the same as the shape of the data sent out.
 */
public abstract class ValueSink<Input> extends FlowStep<Input, Input> {

    /**
     * This does nothing.
     */
    @Override
    final void onEnter() {
        // does nothing
    }

    /**
     * This will not select which data packets to take, every packet is handed to
     * {@link #consume(Object)}.
     *
     * @param input the input packet.
     * @return returns true always.
     */
    @Override
    final boolean accept(Input input) {
        // consume runs inside accept, so every input reaches it before produce passes the same
        // value on.
        consume(input);
        return true;
    }

    /**
     * Should be overridden to provide some type of consumer behavior.
     *
     * @param input the accepted input.
     */
    protected abstract void consume(Input input);

    /**
     * This will return the same input that was offered to it.
     *
     * @param input the original input.
     * @return returns {@code input} exactly as is.
     */
    @Override
    final Input produce(Input input) {
        // The output is the same reference as the input; changes made in consume are seen further
        // down the chain.
        return input;
    }

    /**
     * This does nothing.
     */
    @Override
    final void onExit() {
        // Does nothing
    }

    /**
     * This does nothing.
     */
    @Override
    final void onReset() {
        // Does nothing
    }

}
