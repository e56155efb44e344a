package com.quavaren.wallaby;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.quavaren.media.MediaService;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.Feature;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in runs and tests: Robolectric does not create a bound service itself, so the
 * run creates the app's services and hands their binders to bindService, as the device does.
 */
public final class Host {
    private Host() {
    }

    /** The services created here (by class name) and the start intents already handed to them. */
    private static final Map<String, Service> _services = new HashMap<>();
    /**
     * Handed-over start intents, kept by identity: the same intent is delivered once, and an
     * intent started again is a new one.
     */
    private static final Set<Intent> _delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    /**
     * The app the two maps belong to. Each test has a new app, and meeting one clears the maps.
     */
    private static Application _app;
    /**
     * Surface holders already given their surface, so the callbacks run only once per holder.
     */
    private static final Set<SurfaceHolder> _surfaces = Collections.newSetFromMap(new IdentityHashMap<SurfaceHolder, Boolean>());

    /**
     * Creates the services the screens bind and lets bindService reach them; MediaPlayer plays
     * media, the external storage (downloads) is mounted and location allowed.
     */
    public static void bindServices() {
        // Installed before any service is built, so every connection made from here on uses it.
        DeviceHttp.install();
        bind(MediaService.class);
        bind(DownloadService.class);
        playMedia();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The user has let the app use the location (the weather on home asks for it).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    public static <T extends Service> T bind(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        // The first service bound in a new test drops the services and intents of the previous
        // test's app.
        if (_app != app) {
            _app = app;
            _services.clear();
            _delivered.clear();
        }
        _services.put(serviceClass.getName(), service);
        // bindService on this intent now returns this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /**
     * Installs the app as the given versionCode: the config server then answers with the station's
     * config for that version (stubs/data/config/&lt;package&gt;/&lt;n&gt;.json, the highest n not above it).
     */
    public static void installVersion(int versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        // The package info is changed in place, so the version holds for the rest of the test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    /** The service of that class that {@link #bind} created for this test. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        // Null if bind was not called for that class since the app changed.
        return serviceClass.cast(_services.get(serviceClass.getName()));
    }

    /** Runs the main looper while the app's background work (network, timers) goes on. */
    public static void runFor(long millis) throws InterruptedException {
        // Measured in wall time, since network and timer threads run in real time.
        long end = System.currentTimeMillis() + millis;
        do {
            deliverStartedServices();
            createSurfaces();
            // The looper's clock moves with real time, so delayed posts (Volley's image batches, timers) run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Sleeping lets the background threads make progress while the looper waits.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app (main looper, services, network) until the condition holds, at most 30 s. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // Fails the test after 30 s instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            runFor(20);
        }
    }

    /** Caches the example config (1.json), changed by edit, as an earlier start did. */
    public static void cacheConfig(UnaryOperator<String> edit) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The same URL the app asks for config version 1, so the app finds the cached entry.
        String url = app.getString(R.string.wallaby_appconfig_endpoint_format, app.getString(R.string.wallaby_server),
                app.getString(R.string.wallaby_api_version), app.getPackageName(), 1);
        String config = new String(Files.readAllBytes(new File("stubs/data/config/com.quavaren.wallaby/1.json").toPath()),
                StandardCharsets.UTF_8);
        Cache.Entry entry = new Cache.Entry();
        entry.data = edit.apply(config).getBytes(StandardCharsets.UTF_8);
        entry.responseHeaders = Collections.singletonMap("Content-Type", "application/json; charset=utf-8");
        Cache cache = ((VolleyProvider) app).getRequestQueue().getCache();
        // The disk cache must be initialized before the put, or the entry could be lost when the
        // queue initializes it later.
        cache.initialize();
        cache.put(url, entry);
    }

    /** Starts the launcher activity and waits until the config's menu shows. */
    public static MainActivity start() throws Exception {
        // setup takes the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(activity);
        return activity;
    }

    /** Starts the launcher activity with the example config and taps play on its live player. */
    public static MainActivity startAndPlay() throws Exception {
        standin.StandInServer.ensureStarted();
        bindServices();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.audioPlayerPlayButton) != null;
            }
        });
        // The button only exists once the config has built the live player.
        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        return activity;
    }

    /** The launcher activity's menu, once the config has filled it. */
    public static ListView menu(MainActivity activity) throws Exception {
        final ListView menu = (ListView) activity.findViewById(R.id.menuList);
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the config arrives, and empty before the menu is
                // filled.
                return menu.getAdapter() != null && !menu.getAdapter().isEmpty();
            }
        });
        return menu;
    }

    /** Taps the menu item of the feature with that name, as a user does. */
    public static void tapMenu(MainActivity activity, String name) throws Exception {
        ListView menu = menu(activity);
        for (int i = 0; i < menu.getCount(); i++) {
            // Every menu item is taken to be a Feature.
            if (name.equals(((Feature) menu.getAdapter().getItem(i)).getName())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    /** The view showing the text. */
    public static View find(View view, String text) {
        // contentEquals compares by content, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hands the app's startService intents to the services created here, as the device does. */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Intents started by another app are not handed to services built for an earlier one.
        if (app != _app) {
            return;
        }
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            Service service = intent.getComponent() == null ? null : _services.get(intent.getComponent().getClassName());
            if (service != null && _delivered.add(intent)) {
                // startId counts the deliveries, beginning at 1.
                service.onStartCommand(intent, 0, _delivered.size());
            }
        }
    }

    /** The device gives each shown SurfaceView of the app's windows its surface once. */
    public static void createSurfaces() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            createSurfaces(windows.getRootView(name));
        }
    }

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView && view.isShown()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Only holders with callbacks get a surface, and each one only once.
            if (!holder.getCallbacks().isEmpty() && _surfaces.add(holder)) {
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                    // Format 0; the size is the view's size after layout.
                    callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The device's decoders: MediaPlayer plays the stand-in server's files
     * (http://localhost/files/...) and local files, with their real duration (MP3 and MP4 headers).
     */
    public static void playMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                File file = fileOf(dataSource);
                int duration = file == null ? -1 : durationOf(file);
                // With no MediaInfo, MediaPlayer gets nothing to play for sources that are missing
                // or not understood.
                return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
            }
        });
    }

    private static File fileOf(DataSource dataSource) {
        String source;
        try {
            // DataSource keeps its source string in a private field.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            source = (String) field.get(dataSource);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The player follows the server's redirects (a stream address to its file); any host serves /files/.
        java.util.regex.Matcher served = java.util.regex.Pattern.compile("https?://[^/]+/files/(.+)").matcher(followRedirects(source));
        File file = served.matches() ? new File(standin.StandInServer.DATA, "files/" + served.group(1))
                : new File(source.replaceFirst("^file://", ""));
        return file.isFile() ? file : null;
    }

    private static String followRedirects(String source) {
        // Only an http(s) address outside /files/ is checked for a redirect.
        if (!source.matches("https?://.+") || source.contains("/files/")) {
            return source;
        }
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(source).openConnection();
            connection.setRequestMethod("HEAD");
            connection.getResponseCode();
            connection.disconnect();
            // After the response, getURL gives the address the redirects ended at.
            return connection.getURL().toString();
        } catch (IOException e) {
            // An unreachable address is used as it is.
            return source;
        }
    }

    /** Milliseconds: an MP3's from its first frame's bit rate (constant), an MP4's from its mvhd box. */
    static int durationOf(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            // An MP4 file carries ftyp at offset 4.
            boolean isMp4 = data.length > 8 && new String(data, 4, 4, "US-ASCII").equals("ftyp");
            // Stopping 20 bytes before the end keeps every read below within the array.
            for (int i = 0; i + 20 < data.length; i++) {
                if (isMp4 && data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                    // After "mvhd" come 4 bytes of version and flags. Version 1 has 8-byte times,
                    // so the timescale is at +24; version 0 has 4-byte times, so it is at +16.
                    int at = i + (data[i + 4] == 1 ? 24 : 16);
                    long timescale = readInt(data, at);
                    long duration = data[i + 4] == 1 ? readInt(data, at + 4) << 32 | readInt(data, at + 8) : readInt(data, at + 4);
                    // For example, a timescale of 600 with a duration of 111000 gives 185000 ms.
                    return (int) (duration * 1000 / timescale);
                }
                // A frame header: sync bits with layer III, and a bit-rate index other than 15.
                if (!isMp4 && (data[i] & 0xff) == 0xff && (data[i + 1] & 0xe6) == 0xe2 && (data[i + 2] & 0xf0) != 0xf0) {
                    // Version bits 11 mean MPEG-1; a frame then has 1152 samples, otherwise 576.
                    boolean isMpeg1 = (data[i + 1] & 0x18) == 0x18;
                    // A Xing or Info header in the first frame counts the frames; else the bit
                    // rate (kbit/s, by the header's index) is taken as constant.
                    String head = new String(data, i, Math.min(64, data.length - i), "ISO-8859-1");
                    int xing = Math.max(head.indexOf("Xing"), head.indexOf("Info"));
                    // The flag bit at +7 says a frame count follows at +8.
                    if (xing > 0 && (data[i + xing + 7] & 1) != 0) {
                        int[] sampleRates = isMpeg1 ? new int[] {44100, 48000, 32000} : (data[i + 1] & 0x18) == 0x10
                                ? new int[] {22050, 24000, 16000} : new int[] {11025, 12000, 8000};
                        long frames = readInt(data, i + xing + 8);
                        // For example, 1000 frames at 1152 samples and 44100 Hz give 26122 ms.
                        return (int) (frames * (isMpeg1 ? 1152 : 576) * 1000 / sampleRates[(data[i + 2] & 0x0c) >> 2]);
                    }
                    int[] rates = isMpeg1 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                            : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
                    int rate = rates[(data[i + 2] & 0xf0) >> 4];
                    if (rate > 0) {
                        // Bytes times 8 divided by kbit/s gives milliseconds, counted from the
                        // first frame. For example, 1600000 bytes at 128 gives 100000 ms.
                        return (int) ((data.length - i) * 8L / rate);
                    }
                }
            }
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private static long readInt(byte[] data, int at) {
        // Unsigned big-endian 32 bits, returned as a long so it can be shifted by 32 without
        // losing bits.
        return (data[at] & 0xffL) << 24 | (data[at + 1] & 0xffL) << 16 | (data[at + 2] & 0xffL) << 8 | (data[at + 3] & 0xffL);
    }
}
