package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the record screens: a camera and its app, which writes a JPEG where the
 * screen asks, and the user's answer to a permission dialog.
 */
public final class RecordHost {
    private RecordHost() {
    }

    /** The device has a camera and a camera app. */
    public static void install() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(packageManager).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The screen's photo folder is a static, made from the external storage of the sandbox's first test to load the screen;
        // each test's storage is that folder's parent again, so the FileProvider (whose roots are cached too) holds the folder.
        ShadowEnvironment.setExternalStorageDirectory(ReflectionHelpers.<File>getStaticField(RecordMediaFragment.class, "FILE_PATH").getParentFile().toPath());
    }

    /** "Allow" answers the showing permission dialog as the user allowing; "Shoot" takes the photo the camera app was asked for. */
    public static boolean act(Activity activity, String label) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity waits for one permission dialog at a time, until the dialog's result reaches it.
        if (label.equals("Allow") && request != null && ReflectionHelpers.<Boolean>getField(activity, "mHasCurrentPermissionsRequest")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // The dialog's result, as the permission controller returns it: the activity ends its wait and
            // hands the result on (a fragment's request to that fragment).
            Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
            shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions),
                    Activity.RESULT_OK, result);
            return true;
        }
        return label.equals("Shoot") && shoot(activity) != null;
    }

    /** Answers the screen's camera request: writes a JPEG where it asks and returns RESULT_OK; the uri written, or null if none was asked. */
    public static Uri shoot(Activity activity) throws Exception {
        // Other screens' requests (permissions) may come first.
        ShadowActivity.IntentForResult capture;
        do {
            capture = shadowOf(activity).getNextStartedActivityForResult();
        } while (capture != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction()));
        if (capture == null) {
            return null;
        }
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the file the provider names (the screen's photo folder).
        Field folder = RecordMediaFragment.class.getDeclaredField("FILE_PATH");
        folder.setAccessible(true);
        try (OutputStream out = new FileOutputStream(new File((File) folder.get(null), output.getLastPathSegment()))) {
            out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return output;
    }
}
