/*
 * Turns log messages into form-encoded HTTP posts sent without blocking the caller. A caller fills
 * a LogBuilder, builds an immutable LogEntry, and passes it to send, either directly or through
 * logError. send stamps the entry with a UTC time, device and build details, and session values
 * read from weak references. It then enqueues the request on an OkHttp client, and
 * ResponseCallback handles the reply. A single shared instance is reached through getInstance and
 * holds the enabled flag, the endpoint and the client.
 */
package vallelin.sdk.speech;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import vallelin.sdk.SessionInfo;
import vallelin.sdk.model.DeviceInfo;
import vallelin.sdk.model.SdkException;
import vallelin.sdk.rest.HttpClient;

/**
 * This logger will asynchronously post log messages as form encoded bodies to the Loggly
 * endpoint.
 */
public class LogglyLogger {

    /**
     * A callback listener to be notified of the logging events, if any.
     */
    public interface LogListener {

    }

    /**
     * This is the object that will react to the http response of a posted log entry.
     */
    private static final class ResponseCallback implements Callback {

        /**
         * The entry whose post produced this response.
         */
        private final LogEntry entry;

        private final LogListener listener;

        /**
         * Constructs the response callback.
         *
         */
        public ResponseCallback(LogEntry entry) {

            this.listener = null;

            this.entry = entry;

        }

        /**
         * Network failures are dropped: nothing is retried, re-queued or reported.
         */
        @Override
        public final void onFailure(Call call, IOException e) {

        }

        @Override
        public final void onResponse(Call call, Response response) {

            if (listener != null) {

                if (response.isSuccessful()) {

                    response.message();

                } else {

                    response.code();

                }

            }

            // OkHttp requires each Response to be closed so its body and pooled connection are
            // released; this runs whether or not the call succeeded.
            response.close();

        }

    }

    /**
     * Holds weak references to the device and session information sent with each log entry.
     */
    private static final class SessionRefs {

        /**
         * Weak references keep the logger from holding device or session objects alive, so get()
         * may return null at any time.
         */
        WeakReference<DeviceInfo> deviceRef;

        WeakReference<SessionInfo> sessionRef;

        public SessionRefs() {

            // Starting with null referents lets send call get() without a null check on the
            // reference itself.
            this.deviceRef = new WeakReference<DeviceInfo>(null);

            this.sessionRef = new WeakReference<SessionInfo>(null);

        }

    }

    /**
     * A single log entry to be sent.
     */
    public static final class LogEntry {

        /**
         * Sentinel meaning no error code; send adds the ErrorCode field only when an entry's code
         * differs from this value.
         */
        public static int NO_ERROR = Integer.MIN_VALUE;

        final int level;

        final int errorCode;

        final String tag;

        final String message;

        LogEntry(LogBuilder builder) {

            this.level = builder.level;

            this.errorCode = builder.errorCode;

            this.tag = builder.tag;

            this.message = builder.message;

        }

    }

    /**
     * This will create a log entry.  The message that will be returned is the combination of the
     * string message and the formatted exception, if supplied.
     */
    public static final class LogBuilder {

        /**
         * The default level 1 falls through to the default branch of levelName and is sent as
         * VERBOSE.
         */
        public int level = 1;

        public int errorCode = LogEntry.NO_ERROR;

        String message = "";

        String tag = "XappLoggly";

        public final LogEntry build() {

            return new LogEntry(this);

        }

        public final LogBuilder setTag(String tag) {

            // A null or empty tag is replaced by the default tag rather than being stored.
            this.tag  = TextUtils.isEmpty(tag) ? "XappLoggly" : tag;

            return this;

        }

        public final LogBuilder setMessage(String message, Throwable e) {

            // A null message becomes the empty string, so setMessage(null, e) yields a newline
            // followed by the stack trace of e.
            StringBuilder builder = new StringBuilder(message == null ? "" : message);

            if (e != null) {

                builder.append("\n").append(Log.getStackTraceString(e));

            }

            this.message = builder.toString();

            return this;

        }

    }

    /**
     * Will map the level number to the string names used within the loggly logs.
     *
     * @param level the level number.
     * @return the string version and if it is unmapped then {@code VERBOSE}.
     */
    private static String levelName(int level) {

        String name;

        // Only levels 2 to 5 have their own names; 0, 1, 6 and negative values all come out as
        // VERBOSE.
        switch (level) {

            case 2:

                name = "INFO";
                break;


            case 3:

                name = "DEBUG";
                break;


            case 4:

                name = "WARN";

                break;

            case 5:

                name = "ERROR";
                break;


            default:

                name = "VERBOSE";
                break;

        }

        return name;

    }

    private static LogglyLogger instance;

    public static LogglyLogger getInstance() {

        // Double-checked lookup: the unsynchronized read skips the lock once the instance exists,
        // and the copy in localRef avoids reading the static field twice.
        LogglyLogger localRef = instance;

        if (localRef == null) {

            synchronized (LogglyLogger.class) {

                localRef = instance;

                if (localRef == null) {

                    // The check is repeated under the class lock so two threads that both saw null
                    // still create only one logger.
                    localRef = instance = new LogglyLogger();

                }

            }

        }

        return localRef;

    }

    private final SessionRefs refs;

    private final OkHttpClient httpClient;

    private boolean enabled;

    private String endpointUrl = "https://logs-01.loggly.com/inputs/YOUR_LOGGLY_TOKEN/tag/Android";

    LogglyLogger() {

        this.refs = new SessionRefs();

        this.enabled = true;

        // newBuilder derives from the shared client, so this client reuses its configuration while
        // using a 30-second read timeout.
        this.httpClient = HttpClient.getInstance().newBuilder().readTimeout(30000, TimeUnit.MILLISECONDS).build();

    }

    public final void logError(String tag, int errorCode, String message, SdkException exception) {

        LogBuilder builder = new LogBuilder();

        builder.errorCode = errorCode;

        // Level 5 is sent as ERROR by levelName.
        builder.level = 5;

        Throwable error = exception;

        // When the SDK exception carries a cause, the message gets the stack trace of that cause
        // instead of the wrapper's.
        if (exception != null && exception.cause != null) {
            // the attached cause is logged in place of the wrapping exception
            error = exception.cause;
        }

        this.send(builder.setTag(tag).setMessage(message, error).build());

    }

    public final void send(LogEntry entry) {


        // A disabled logger drops the entry before any formatting or network work.
        if (!enabled) {
            return;

        }

        // A new SimpleDateFormat is made on every call because that class is not thread-safe.
        // Together with the UTC zone set below, the literal 'Z' suffix is correct.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        FormBody.Builder form = new FormBody.Builder()
                .add("DateTime", format.format(new Date()))
                .add("environment", "plugin")
                .add("platform", "Android")
                .add("deviceName", Build.MODEL)
                .add("deviceType", Build.DEVICE)
                .add("android", String.valueOf(Build.VERSION.SDK_INT))
                .add("version", "4.0.0");

        // Each field reads its weak reference again, so a referent cleared between reads can leave
        // some fields filled and others empty. Every missing or null value is sent as an empty
        // string.
        DeviceInfo device = this.refs.deviceRef.get();

        String connection = device != null ? device.getNetworkType() : null;

        form.add("connection", connection == null ? "" : connection);

        device = this.refs.deviceRef.get();

        String audioRoute = device != null ? device.getAudioOutputName() : null;

        form.add("audioRoute", audioRoute == null ? "" : audioRoute);

        SessionInfo session = this.refs.sessionRef.get();

        String serverUrl = session != null ? session.getServerUrl() : null;

        form.add("serverURL", serverUrl == null ? "" : serverUrl);

        device = this.refs.deviceRef.get();

        String carrier = device != null ? device.getOperatorName() : null;

        form.add("carrier", carrier == null ? "" : carrier);

        device = this.refs.deviceRef.get();

        String deviceId = device != null ? device.getDeviceId() : null;

        form.add("deviceId", deviceId == null ? "" : deviceId);

        session = this.refs.sessionRef.get();

        String appKey = session != null ? session.getAppKey() : null;

        form.add("appKey", appKey == null ? "" : appKey);

        session = this.refs.sessionRef.get();

        String apiKey = session != null ? session.getApiKey() : null;

        form.add("apiKey", apiKey == null ? "" : apiKey);

        session = this.refs.sessionRef.get();

        String sessionKey = session != null ? session.getSessionKey() : null;

        form.add("sessionKey", sessionKey == null ? "" : sessionKey);

        session = this.refs.sessionRef.get();

        String requestKey = session != null ? session.getRequestKey() : null;

        form.add("requestKey", requestKey == null ? "" : requestKey);

        device = this.refs.deviceRef.get();

        String appName = device != null ? device.getPackageName() : null;

        form.add("appName", appName == null ? "" : appName)
                .add("Log_Level", levelName(entry.level))
                .add("Message", entry.message)
                .add("Tag", entry.tag);

        // Entries built without an error code leave the ErrorCode field out of the form entirely.
        if (entry.errorCode != LogEntry.NO_ERROR) {

            form.add("ErrorCode", String.valueOf(entry.errorCode));

        }

        FormBody body = form.build();

        // The level name is appended to the endpoint after a comma; for example, a level 5 entry
        // posts to the endpoint followed by ",ERROR".
        Request request = new Request.Builder().url(endpointUrl + "," + levelName(entry.level)).post(body).build();

        // enqueue returns at once. The response is delivered to ResponseCallback on an OkHttp
        // dispatcher thread, never on the caller's thread.
        httpClient.newCall(request).enqueue(new ResponseCallback(entry));

    }
}
