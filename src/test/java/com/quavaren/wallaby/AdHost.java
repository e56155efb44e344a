package com.quavaren.wallaby;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.wallaby.xapp.AdService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import standin.StandInServer;
import vallelin.sdk.Xapp;
import vallelin.sdk.XappService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the ad SDK in runs and tests: the app's AdService and the SDK's
 * XappService (bound or started as the device does), the Bluetooth permission that the SDK's
 * DeviceInfo reads with, and the decoders' durations for the ad server's audio
 * (https://xfp.adserver.example/creatives/..., stubs/data/ads/files/creatives). Call it before
 * the test's own ad calls.
 */
public final class AdHost {
    private AdHost() {
    }

    public static void install() {
        // Reset first, so that binding starts the SDK from an empty state.
        reset();
        Host.bind(AdService.class);
        Host.bind(XappService.class);
        // Granted before the SDK's DeviceInfo reads with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // The creatives directory must exist: otherwise listFiles returns null and the loop
        // throws.
        for (File audio : new File(StandInServer.DATA, "ads/files/creatives").listFiles()) {
            if (audio.getName().endsWith(".mp3")) {
                // Each .mp3 is registered under the URL the ad server gives for it, with its real
                // duration and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://xfp.adserver.example/creatives/" + audio.getName()),
                        new ShadowMediaPlayer.MediaInfo(Host.durationOf(audio), 0));
            }
        }
    }

    /**
     * The SDK starts as in a new process: its singleton (vallelin.sdk.Xapp) empty and no receivers
     * of earlier tests' ad services and controllers on the local broadcasts (Robolectric gives each
     * test a new application but keeps the app's static fields, the LocalBroadcastManager too).
     */
    @SuppressWarnings("unchecked")
    public static void reset() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        try {
            Field xapp = Xapp.class.getDeclaredField("sInstance");
            xapp.setAccessible(true);
            // A static field, so there is no instance to set it on.
            xapp.set(null, null);
            Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            receivers.setAccessible(true);
            // The keys are copied first, because unregisterReceiver changes this map while the
            // loop walks it.
            for (BroadcastReceiver receiver : new ArrayList<>(((Map<BroadcastReceiver, ?>) receivers.get(broadcasts)).keySet())) {
                // Only the SDK's receivers are removed; the app's own stay registered.
                if (receiver.getClass().getName().startsWith("vallelin.")) {
                    broadcasts.unregisterReceiver(receiver);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Private fields of the libraries: if one is renamed, every ad test fails here instead
            // of running with stale state.
            throw new IllegalStateException(e);
        }
    }
}
