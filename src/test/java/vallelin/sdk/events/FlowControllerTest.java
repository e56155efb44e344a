/*
 * Checks FlowController's pause and release on a two-step series whose steps never complete by
 * themselves. An overridden setState records every state, so the tests can check the exact order
 * of states. Each test starts from a flow that has already advanced into the first step.
 */
package vallelin.sdk.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Pause keeps the flow to go on later; release ends it (state 2, the finish). */
public class FlowControllerTest {
    /** A step that keeps running until something outside finishes it. */
    static final class WaitStep extends FlowStep<Object, Object> {
        @Override Object produce(Object input) { return input; }
        /**
         * Returning false means the step never finishes itself, so only the controller changes its
         * state.
         */
        @Override boolean accept(Object input) { return false; }
    }

    private final List<Integer> states = new ArrayList<>();
    private final FlowController flow = new FlowController() {
        @Override protected void setState(int state) {
            // Calls super first so the state is applied before it is recorded.
            super.setState(state);
            states.add(state);
        }
    };
    private final WaitStep step = new WaitStep();

    @Before
    public void startFlow() {
        flow.setFlow(EventSeries.start(step).endWith(new WaitStep()));
        flow.advance();
    }

    @Test
    public void pauseSuspendsTheStepAndAdvanceResumesIt() {
        flow.pause();
        assertTrue(step.isSuspended());
        // Pausing adds 3 after the 1 the first advance recorded.
        assertEquals(Arrays.asList(1, 3), states);

        flow.advance();
        assertTrue(step.isRunning());
        // A second advance resumes the same suspended step and records 1 again; it does not move
        // on to the next step.
        assertEquals(Arrays.asList(1, 3, 1), states);
    }

    @Test
    public void releaseCancelsTheStepAndFinishes() {
        flow.release();
        assertFalse(step.isRunning() || step.isSuspended());
        // Release passes through 4 and then ends on 2, leaving the step neither running nor
        // suspended.
        assertEquals(Arrays.asList(1, 4, 2), states);
    }
}
