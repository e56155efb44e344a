package com.quavaren.wallaby;

import android.Manifest;

import com.quavaren.wallaby.xapp.AdService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

import standin.StandInServer;
import vallelin.sdk.Xapp;
import vallelin.sdk.XappService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the ad SDK in runs and tests: the app's AdService and the SDK's
 * XappService (bound or started as the device does), the Bluetooth permission that the SDK's
 * DeviceInfo reads with, and the decoders' durations for the ad server's audio
 * (https://xfp.adserver.example/creatives/..., stubs/data/ads/files/creatives). The SDK's
 * singleton (vallelin.sdk.Xapp) starts empty, as in a new process: Robolectric gives each test a
 * new application but keeps the app's static fields.
 */
public final class AdHost {
    private AdHost() {
    }

    public static void install() throws ReflectiveOperationException {
        Field xapp = Xapp.class.getDeclaredField("sInstance");
        xapp.setAccessible(true);
        xapp.set(null, null);
        Host.bind(AdService.class);
        Host.bind(XappService.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        for (File audio : new File(StandInServer.DATA, "ads/files/creatives").listFiles()) {
            if (audio.getName().endsWith(".mp3")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://xfp.adserver.example/creatives/" + audio.getName()),
                        new ShadowMediaPlayer.MediaInfo(Host.durationOf(audio), 0));
            }
        }
    }
}
