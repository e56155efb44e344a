package vallelin.sdk.events;

/**
 * Back port of java.util.function.Predicate.
 */
interface Predicate<Input> {
    /**
     * Returns whether the value matches.
     */
    boolean test(Input value);
}
