/*
 * Adapts a load callback: each success is cast to Advertisement2 and passed, like any error, first
 * to the wrapped ResultCallback2 and then to the optional LoadCallback.
 */
package vallelin.sdk;

import vallelin.sdk.model.Advertisement;

final class AdLoadCallbackWrapper implements ResultCallback2 {
    private final ResultCallback2<Advertisement2> delegate;
    private final LoadCallback<Advertisement> loadCallback;
    public AdLoadCallbackWrapper(ResultCallback2<Advertisement2> callback,
                                 LoadCallback<Advertisement> loadCallback) {
        this.delegate = callback;
        this.loadCallback = loadCallback;
    }

    @Override public final void onSuccess(Object result) {
        // A result that is not an Advertisement2 throws ClassCastException before either callback
        // runs.
        Advertisement2 ad = (Advertisement2) result;
        delegate.onSuccess(ad);
        if (loadCallback != null) {
            loadCallback.onLoad(ad);
        }
    }

    @Override public final void onError(Throwable error) {
        delegate.onError(error);
        if (loadCallback != null) {
            loadCallback.onError(error);
        }
    }
}
