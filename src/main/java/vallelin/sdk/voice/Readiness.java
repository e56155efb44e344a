package vallelin.sdk.voice;

/**
 * Reports a readiness flag that the flow records into ad tracking.
 */
public interface Readiness
{
    boolean isReady();
}
