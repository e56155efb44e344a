/*
 * Sends one asynchronous request per tracker URL each time the step consumes a value, ignoring the
 * value itself. A single shared callback logs unsuccessful codes and failures and closes any
 * response body, so no request result flows back into the step.
 */
package vallelin.sdk.events;

import java.util.Collection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vallelin.sdk.rest.XappRestApi;
import vallelin.sdk.util.Logger2;

/**
 * Sends a request to each pixel tracker URL when the step receives a value.
 */
final class PixelTask<Input> extends ValueSink<Input> {
    private final XappRestApi api;
    private final Collection<String> urls;

    public PixelTask(XappRestApi api, Collection<String> urls) {
        this.api = api;
        this.urls = urls;
    }

    @Override
    protected final void consume(Input value) {
        // One callback instance serves every request, since it holds no per-call state.
        final Callback<ResponseBody> callback = new PixelCallback();

        // An empty URL collection sends no requests.
        for (String url : urls) {
            api.pixelUrl(url).enqueue(callback);
        }
    }

    @Override
    public final String toString() {
        return "Pixel Event: url " + ((urls == null) ? " is null." : " size is = " + urls.size());
    }

    /**
     * Handles the results of a pixel tracker call by logging any errors.
     */
    private static final class PixelCallback implements Callback<ResponseBody> {
        @Override
        public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (!response.isSuccessful()) {
                Logger2.logError("Xapp", "Error sending pixel tracker: code " + response.code());
            }
            // The body is closed even for error codes so the underlying connection is released.
            final ResponseBody body = response.body();
            if (body != null) {
                body.close();
            }
        }

        @Override
        public final void onFailure(Call<ResponseBody> call, Throwable throwable) {
            // Reached on network errors or cancellation, when no response exists.
            Logger2.logError("Xapp", "Error sending pixel tracker.", throwable);
        }
    }
}
