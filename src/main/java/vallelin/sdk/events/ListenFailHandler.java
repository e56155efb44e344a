package vallelin.sdk.events;

/**
 * This step releases the speech controller when it receives a value.
 */
public final class ListenFailHandler extends ValueSink {
    final SpeechController speech;

    public ListenFailHandler(SpeechController session) {
        this.speech = session;
    }

    @Override
    protected final void consume(Object value) {
        // Any value, null included, releases the controller.
        speech.release();
    }
}
