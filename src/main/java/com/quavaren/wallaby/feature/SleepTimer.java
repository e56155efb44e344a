/*
 * Keeps a sleep timer's state in two shared-preference entries: the chosen setting code and an
 * absolute expiry time in epoch milliseconds. Static helpers read and update those entries.
 * setSleepTimer writes both entries together, then either clears the notification or broadcasts to
 * SleepTimerReceiver. getSecondsRemaining switches the timer off through setSleepTimer once the
 * expiry has passed. Selecting the feature only opens SleepTimerDialogFragment.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SleepTimerDialogFragment;
import com.quavaren.wallaby.SleepTimerReceiver;

import java.util.List;

/**
 * Allows the user to set a sleep timer.
 *
 */
@SuppressLint("ParcelCreator")
public class SleepTimer extends EmptyFeature {

    public static int getSetting(SharedPreferences mainSharedPreferences) {
        return mainSharedPreferences.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0);
    }

    /**
     * Codes 1 to 5 add 15, 30, 60, 90 or 120 minutes to the current time; any other nonzero code
     * stores the current time itself as the expiry.
     */
    public static void setSleepTimer(Context c, SharedPreferences mainSharedPreferences, int setting) {
        if (setting == 0 /* off */) {
            mainSharedPreferences.edit()
                    .putInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0)
                    .putLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0)
                    .apply();
            SleepTimerReceiver.clearNotification(c);
        } else {
            long expiration = System.currentTimeMillis();
            switch (setting) {
                case 1:
                    expiration += 1000 * 60 * 15; // 15 minutes
                    break;
                case 2:
                    expiration += 1000 * 60 * 30; // 30 minutes
                    break;
                case 3:
                    expiration += 1000 * 60 * 60; // 1 hour
                    break;
                case 4:
                    // The 1.5 factor makes this double arithmetic, giving 5,400,000 ms, which the
                    // compound assignment casts back to long.
                    expiration += 1000 * 60 * 60 * 1.5; // 1.5 hours
                    break;
                case 5:
                    expiration += 1000 * 60 * 60 * 2; // 2 hours
                    break;
            }
            mainSharedPreferences.edit()
                    .putInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", setting)
                    .putLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", expiration)
                    .apply();
            // An explicit broadcast, so only SleepTimerReceiver gets it, sent after the editor has
            // applied the new values in memory.
            c.sendBroadcast(new Intent(c, SleepTimerReceiver.class));
        }
    }

    public static int getSecondsRemaining(Context c, SharedPreferences mainSharedPreferences) {
        long expiration = mainSharedPreferences.getLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0);
        long timeLeft = expiration - System.currentTimeMillis();
        // Remainders under one second are truncated: 90,500 ms left returns 90. An expiry of zero
        // (nothing stored) or one in the past switches the timer off and returns 0.
        if (timeLeft > 0) {
            return (int) (timeLeft / 1000L);
        } else {
            setSleepTimer(c, mainSharedPreferences, 0);
            return 0;
        }
    }

    /**
     * Unlike getSecondsRemaining, this has no side effects and returns a negative value once the
     * timer has expired.
     */
    public static long getTimeRemaining(SharedPreferences mainSharedPreferences) {
        long expiration = mainSharedPreferences.getLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0);
        return expiration - System.currentTimeMillis();
    }

    public SleepTimer(int id, String name, DisplayType displayType, String imageLink, List<String> deepLinks, String userLevel,
                      int displayOrder, DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, FeatureType.SLEEP_TIMER, displayType, imageLink, deepLinks, userLevel, displayOrder, detailDisplayType, parentId, settings);
    }

    @Override
    public void onSelected(Context c, FeatureSupportInterface support) {
        support.showFeatureDialogFragment(this, new SleepTimerDialogFragment());
    }

}
