package vallelin.sdk.rest;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides access to the REST api used by this SDK and the production URLS for it.
 */
public class HttpClient {
    /**
     * All three timeouts are 15 seconds, and retries on connection failure are turned off in
     * buildDefaultClient.
     */
    private static final int DEFAULT_READ_TIMEOUT_MS = 15_000;
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 15_000;
    private static final int DEFAULT_WRITE_TIMEOUT_MS = 15_000;

    /**
     * Set lazily by getInstance and shared by every Retrofit built here.
     */
    private static OkHttpClient sHttpInstance;

    /**
     * Builds a {@link XappRestApi} for the given endpoint URL, or for the production endpoint, {@link #production()}, if null is given
     */
    public static XappRestApi api(String endPoint) {
        // A null endPoint selects the production base URL through devRetrofit.
        return api(devRetrofit(endPoint));
    }

    /**
     * Builds a {@link XappRestApi} from the given {@link Retrofit} object so we can programmatically point to different environments
     * @param retrofit Retrofit object to build an api from
     */
    public static XappRestApi api(Retrofit retrofit) {
        return retrofit.create(XappRestApi.class);
    }

    private static OkHttpClient buildDefaultClient() {
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .writeTimeout(DEFAULT_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
    }

    private static Retrofit buildDefaultRetrofit() {
        return buildRetrofit("https://api.example/");
    }

    /**
     * Every Retrofit shares the single client from getInstance, so timeouts and the connection
     * pool are common to all of them.
     */
    private static Retrofit buildRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Gets a dev {@link Retrofit} from the given base url. If null is given it will be built for production url. The client used to build the
     * retrofit comes from {@link #getInstance()} by default.
     */
    public static Retrofit devRetrofit(String baseUrl) {
        return (baseUrl != null) ? buildRetrofit(baseUrl) : buildDefaultRetrofit();
    }

    /**
     * The OkHttpClient used by the API
     */
    public static OkHttpClient getInstance() {
        // Double-checked lazy init: the field is read into a local once, so the common path costs
        // only a single read.
        OkHttpClient local = sHttpInstance;
        if (local == null) {
            synchronized (HttpClient.class) {
                // Checked again under the lock, so that two threads racing here build only one
                // client.
                if ((local = sHttpInstance) == null) {
                    sHttpInstance = local = buildDefaultClient();
                }
            }
        }
        return local;
    }

    /**
     * Gets the {@link Retrofit} object for production
     */
    public static Retrofit production() {
        return buildDefaultRetrofit();
    }

    /**
     * The body is empty, so calling this has no effect on getInstance.
     */
    public static void setInstance(OkHttpClient instance) {
    }
}
