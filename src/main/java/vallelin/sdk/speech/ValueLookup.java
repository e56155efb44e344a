package vallelin.sdk.speech;

/**
 * This is a minimized way to feed data into the speech chain by looking values up by key.
 */
public interface ValueLookup {

    /**
     * Will find the object with the given type for the requested key.
     * @param queryKey the name of the object to find.
     * @param <T> the return type of the value to compare to.
     * @return the object found for that key.
     */
    public <T> T find(String queryKey);

}
