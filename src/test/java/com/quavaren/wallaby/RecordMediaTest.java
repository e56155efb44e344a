/*
 * Exercises the Send a Photo screen against the simulated camera from RecordHost and the
 * HostMediaScanner shadow. Before each test, storage permission is granted, the camera is
 * installed and the feature is opened, with the activity kept in _activity. takePhoto chains
 * chooseSource(1), RecordHost.shoot and a bounded poll until the new URI heads the list. Other
 * tests use reflection to reach the fragment's _sqlHelper and the shadow's controller, which lets
 * them check concurrent database use, rotation while the camera app is in front, a gallery answer
 * without data, and leaving the screen during a save.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Send a Photo: takes a photo with the camera, keeps it in the screen's database and e-mails it;
 * then the rule of the saved items: the feature keeps only its newest photos.
 */
@RunWith(HostRunner.class)
@Config(shadows = HostMediaScanner.class)
public class RecordMediaTest {
    /**
     * Replaced after a recreate, so later lookups go to the live instance.
     */
    private MainActivity _activity;

    @Before
    public void openSendAPhoto() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        // Permission and camera are set up before select, so the screen opens on a device that
        // already has both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecordHost.install();
        _activity = AlarmClockTest.select("Send a Photo");
    }

    @Test
    public void takesAPhotoKeepsItAndMailsIt() throws Exception {
        Uri photo = takePhoto();
        ListView list = (ListView) _activity.findViewById(R.id.recordMediaList);
        assertEquals(1, list.getCount());
        // The stored item's URI is exactly the one the camera app was asked to write.
        assertEquals(photo, ((RecordMediaFragment.RecordMediaItem) list.getItemAtPosition(0)).uri);

        _activity.findViewById(R.id.recordMediaSendButton).performClick();
        // The send intent comes wrapped, so the real ACTION_SEND is read from EXTRA_INTENT.
        Intent email = shadowOf(_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("image/jpeg", email.getType());
        assertEquals("From a WLBY listener", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sent with the WLBY app", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(photo, email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void onlyTheFeaturesCountOfNewestPhotosIsKept() throws Exception {
        takePhoto();
        // The pause gives the second photo a later time than the first, so which one is newest is
        // well defined.
        Thread.sleep(20);
        Uri newest = takePhoto();
        // save_photos is 1: the older photo leaves the database.
        ListView list = (ListView) _activity.findViewById(R.id.recordMediaList);
        assertEquals(1, list.getCount());
        assertEquals(newest, ((RecordMediaFragment.RecordMediaItem) list.getItemAtPosition(0)).uri);
    }

    @Test
    public void keepsAPhotoTakenWhileTheScreenIsRecreated() throws Exception {
        chooseSource(1);
        // Peeking leaves the request queued and keeps its request code and output URI for delivery
        // to the recreated activity.
        ShadowActivity.IntentForResult capture = shadowOf(_activity).peekNextStartedActivityForResult();
        // The device turns while the camera app is in front; the photo taken comes to the new screen.
        ActivityController<MainActivity> controller = ReflectionHelpers.getField(shadowOf(_activity), "controller");
        _activity = controller.recreate().get();
        // The result goes straight to the new instance with null data; the screen must rely on the
        // output URI it asked for.
        shadowOf(_activity).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Host.runUntil(() -> ((ListView) _activity.findViewById(R.id.recordMediaList)).getCount() == 1);
        assertEquals(output, ((RecordMediaFragment.RecordMediaItem) ((ListView) _activity.findViewById(R.id.recordMediaList)).getItemAtPosition(0)).uri);
    }

    @Test
    public void aGalleryAnswerWithoutAPictureShowsThePickError() throws Exception {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery";
        gallery.activityInfo.name = "com.android.gallery.Gallery";
        // A gallery is registered for image picks, so choosing source 0 starts a picker instead of
        // failing early.
        shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
        chooseSource(0);
        // RESULT_OK with an empty intent carries no picture URI, which is the case that should
        // show the pick error.
        shadowOf(_activity).receiveResult(shadowOf(_activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // Idling runs the work posted by the result, which shows the alert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(_activity.getString(R.string.feature_record_media_photo_pick_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void photosAddedWhileTheListIsReadLeaveTheReadWhole() throws Exception {
        Object helper = ReflectionHelpers.getField(_activity.getSupportFragmentManager().findFragmentById(R.id.mainContent), "_sqlHelper");
        // An add task closes the database when it is done, while the list's loader reads it on its own thread.
        Thread adds = new Thread(() -> {
            // One hundred adds on a second thread, each with its own URI and time.
            for (int i = 0; i < 100; i++) {
                ReflectionHelpers.callInstanceMethod(helper, "addItem", ReflectionHelpers.ClassParameter.from(RecordMediaFragment.RecordMediaItem.class,
                        new RecordMediaFragment.RecordMediaItem(Uri.parse("file:///photo" + i + ".jpg"), "image/jpeg", new Date(i))));
            }
        });
        adds.start();
        // The main thread keeps reading the list until the adds finish; the test passes if no read
        // throws.
        while (adds.isAlive()) {
            ReflectionHelpers.callInstanceMethod(helper, "getPhotos");
        }
    }

    @Test
    public void leavingTheScreenBeforeAPhotoIsSavedDoesNotCrash() throws Exception {
        List<Runnable> saves = new ArrayList<>();
        // Async tasks are collected instead of run, so the save can be held until after the screen
        // is gone.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        chooseSource(1);
        RecordHost.shoot(_activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The user leaves the screen while the photo is being saved.
        ActivityController<MainActivity> controller = ReflectionHelpers.getField(shadowOf(_activity), "controller");
        // The screen is paused, stopped and destroyed while the save is still pending.
        controller.pause().stop().destroy();
        // The held saves run only now, and the idle after them runs whatever they post back;
        // passing means nothing throws.
        for (Runnable save : saves) {
            save.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps record and chooses a source: 0 the gallery, 1 the camera. */
    private void chooseSource(int which) {
        _activity.findViewById(R.id.recordMediaRecordButton).performClick();
        // The first idle lets the source dialog appear; the second runs what the chosen item
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps record, chooses the camera, and the camera app takes a photo. */
    private Uri takePhoto() throws Exception {
        chooseSource(1);
        Uri output = RecordHost.shoot(_activity);
        // The item is saved and the list reloaded in background tasks.
        ListView list = (ListView) _activity.findViewById(R.id.recordMediaList);
        // Polls up to 100 times at 50 ms, about 5 s, until the list's first item is the new URI,
        // because the save and the reload both run in the background.
        for (int i = 0; i < 100 && (list.getCount() == 0 || !output.equals(((RecordMediaFragment.RecordMediaItem) list.getItemAtPosition(0)).uri)); i++) {
            Host.runFor(50);
        }
        // A saved photo should enable the send button.
        assertTrue(_activity.findViewById(R.id.recordMediaSendButton).isEnabled());
        return output;
    }
}
