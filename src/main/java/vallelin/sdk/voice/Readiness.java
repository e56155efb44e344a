package vallelin.sdk.voice;

/**
 * Reports whether the app is in the background; the flow records it into ad tracking.
 */
public interface Readiness
{
    boolean isInBackground();
}
