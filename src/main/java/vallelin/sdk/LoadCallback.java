package vallelin.sdk;

import vallelin.sdk.model.Advertisement;

/**
 * Callback interface to handle when an Advertisement has loaded for subclasses of {@link Advertisement}
 */
public interface LoadCallback<T extends Advertisement>
{
    /**
     * Called when the {@link Advertisement} has loaded successfully.
     * @param advertisement the {@link Advertisement} loaded
     */
    void onLoad(T advertisement);

    /**
     * Called when an error has occurred loading the AD
     * @param t the error
     */
    void onError(Throwable t);
}
