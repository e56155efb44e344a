package com.quavaren.wallaby;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;
import vallelin.xvrclientandroid.VoiceHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: plays the host's part (a user's finger and eyes). Starts the
 * stand-in server, launches the launcher activity, waits for the config, then prints the texts on
 * the screen and saves a PNG of it; given labels (-Dlabels=A,B), it taps them in turn and does the
 * same after each. Not a test: surefire runs it only when asked with -Dtest=Start.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostMediaRecorder.class, HostMediaScanner.class,
        HostMediaSession.Session.class, HostMediaSession.Controller.class, HostMediaSession.Controls.class})
public class Start {

    @Test
    public void run() throws Exception {
        StandInServer.ensureStarted();
        // The ad and voice SDK's part of the device: its services, Bluetooth, the ad audio, the microphone.
        AdHost.install();
        VoiceHost.install(RuntimeEnvironment.getApplication(), VoiceHost.ANSWER);
        Host.bindServices();
        // The location the user lets the app use: a GPS fix in Manhattan.
        LocationHost.install();
        // The camera and its app (the record screens); "Allow" and "Shoot" are the user's part.
        RecordHost.install();
        // The phone's dialer and messaging apps (the call and text features).
        installPhoneApps();
        // -DversionCode=N: the station's config for that version (e.g. another sign-in service).
        if (Integer.getInteger("versionCode") != null) {
            // Integer.getInteger reads a system property, so -DversionCode=N arrives here.
            Host.installVersion(Integer.getInteger("versionCode"));
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Ten seconds of host time for the config to load and the first screen to build.
        Host.runFor(10000);
        show(root, "start");
        String labels = System.getProperty("labels", "");
        // No labels means one screen dump only; "A,B" taps A, then B.
        for (String label : labels.isEmpty() ? new String[0] : labels.split(",")) {
            root = activity.getWindow().getDecorView();
            // A showing dialog takes the taps; "+15min" or "+61s" lets time pass, "HH:MM" sets a time picker,
            // "YYYY-MM-DD" a date picker, "Hint=text" types into a field.
            Dialog shown = ShadowDialog.getLatestDialog();
            View target = shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : root;
            // The first way that handles the label wins: the record screens, host actions, typing,
            // a visible view, then an off-screen list row.
            if (!RecordHost.act(activity, label.trim()) && !hostAction(shown, label.trim()) && !type(target, label.trim()) && !tap(target, label.trim()) && !tapRow(target, label.trim())) {
                System.out.println("== no view shows \"" + label.trim() + "\"");
            }
            // Three seconds of host time after every label for the tap's work to settle.
            Host.runFor(3000);
            // An activity the tap started: this app's own is shown from then on, others are named.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                // In full: a plain Intent hides a tel: or sms: number.
                System.out.println("== started " + started.toInsecureString() + " " + started.getExtras());
                // Only this app's own activities are built and followed; another app's intent is
                // only printed.
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(activity.getPackageName())) {
                    // asSubclass throws if the started class is not an Activity.
                    activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup().get();
                    Host.runFor(3000);
                    root = activity.getWindow().getDecorView();
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
            // The notification with id 1 is read as the media one.
            Notification playing = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            if (playing != null) {
                System.out.println("== media notification: " + playing.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + playing.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (activity.isFinishing()) {
                System.out.println("== " + activity.getClass().getSimpleName() + " finished");
            }
            show(root, label.trim());
        }
    }

    /** The dialer takes the tel: numbers to dial, the messaging app the sms: numbers to text. */
    static void installPhoneApps() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        packageManager.addActivityIfNotPresent(dialer);
        packageManager.addIntentFilterForActivity(dialer, dial);
        ComponentName messaging = new ComponentName("com.android.messaging", "com.android.messaging.ui.conversation.LaunchConversationActivity");
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addAction(Intent.ACTION_SENDTO);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataScheme("sms");
        text.addDataScheme("smsto");
        packageManager.addActivityIfNotPresent(messaging);
        packageManager.addIntentFilterForActivity(messaging, text);
    }

    /** The host's part for labels that are no tap: time passing, and a finger turning a time picker. */
    static boolean hostAction(Dialog shown, String label) {
        // Only a whole label matches: "+15min" lets 900 seconds pass, "+61s" 61.
        Matcher time = Pattern.compile("\\+(\\d+)(min|s)").matcher(label);
        if (time.matches()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(time.group(1)) * (time.group(2).equals("min") ? 60 : 1)));
            return true;
        }
        // Taken only while a time picker is showing; otherwise the label falls through and can be
        // tapped as text.
        time = Pattern.compile("(\\d{1,2}):(\\d{2})").matcher(label);
        if (time.matches() && shown instanceof TimePickerDialog && shown.isShowing()) {
            ((TimePickerDialog) shown).updateTime(Integer.parseInt(time.group(1)), Integer.parseInt(time.group(2)));
            return true;
        }
        // DatePickerDialog months count from 0, so month 12 becomes 11.
        Matcher date = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})").matcher(label);
        if (date.matches() && shown instanceof DatePickerDialog && shown.isShowing()) {
            ((DatePickerDialog) shown).updateDate(Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2)) - 1, Integer.parseInt(date.group(3)));
            return true;
        }
        return false;
    }

    /** "Hint=text" types the text into the shown field with that hint, as a keyboard does. */
    static boolean type(View view, String label) {
        // Gone views and everything under them are skipped; invisible ones are still searched.
        if (view.getVisibility() == View.GONE) {
            return false;
        }
        // A field in a TextInputLayout shows the layout's hint.
        EditText field = view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : view instanceof EditText ? (EditText) view : null;
        CharSequence hint = view instanceof TextInputLayout ? ((TextInputLayout) view).getHint() : field != null ? field.getHint() : null;
        // Hint "Name" and label "Name=abc" type "abc"; text after the first "=" is kept whole,
        // further "=" included.
        if (field != null && hint != null && label.startsWith(hint + "=")) {
            field.setText(label.substring(hint.length() + 1));
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (type(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the view (not gone) showing the label (or, for an image button, described by it): a list row through its list, anything else by a click. */
    static boolean tap(View view, String label) {
        // A button showing the label goes before a title showing the same words.
        return tap(view, label, true) || tap(view, label, false);
    }

    private static boolean tap(View view, String label, boolean buttonsOnly) {
        if (view.getVisibility() == View.GONE) {
            return false;
        }
        if ((!buttonsOnly || view.isClickable()) && view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || view.isClickable() && label.equals(String.valueOf(view.getContentDescription()))) {
            // Walks up from the match: a row inside an AdapterView is tapped through its list,
            // otherwise the nearest clickable view, the match itself first, gets the click.
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                if (child.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) child.getParent();
                    int position = list.getPositionForView(child);
                    return list.performItemClick(child, position, list.getItemIdAtPosition(position));
                }
                if (child.isClickable()) {
                    return click(child, label);
                }
            }
            // With no list and no clickable ancestor, the match itself gets the click.
            return click(view, label);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), label, buttonsOnly)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger's tap reaches an enabled view only: a disabled one ignores it. */
    private static boolean click(View view, String label) {
        if (!view.isEnabled()) {
            System.out.println("== \"" + label + "\" is disabled");
            // Counted as handled so no other way tries the label; only the message shows.
            return true;
        }
        // A switch toggles at a tap, with no click listener to report it.
        return view.performClick() || view instanceof CompoundButton;
    }

    /** Taps a list row scrolled out of sight (the list has no view for it), as a user scrolls to it. */
    static boolean tapRow(View view, String label) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int position = 0; position < list.getCount(); position++) {
                // A null convertView builds a fresh row for every position, including those
                // scrolled away.
                View row = list.getAdapter().getView(position, null, (ViewGroup) list);
                if (shows(row, label)) {
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapRow(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    static void show(View root, String name) throws IOException {
        System.out.println("== screen after " + name + ":");
        printTexts(root, "  ");
        // The bitmap takes the root's size, so the root must already be laid out with a nonzero
        // size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The first frame ends the animations that the time run has passed (a closing drawer).
        root.draw(new Canvas(bitmap));
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Runs of other characters become "_", so "+15min" saves "_15min.png"; a repeated label
        // overwrites its file.
        File file = new File(dir, name.replaceAll("[^A-Za-z0-9]+", "_") + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);
    }

    private static void printTexts(View view, String indent) {
        // Both invisible and gone views are skipped, with their subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
