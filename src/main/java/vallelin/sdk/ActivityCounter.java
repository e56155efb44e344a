package vallelin.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import vallelin.sdk.voice.Readiness;

/**
 * Keeps track of the number of activities in each state. The
 * {@link vallelin.sdk.ActivityCounter#isInBackground()} method returns true when all activities are
 * paused or stopped.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class ActivityCounter implements Application.ActivityLifecycleCallbacks, Readiness {

    // Keeps track of number of created activities
    private int createdCount;

    // Keeps track of number of started activities
    private int startedCount;

    // keeps track of number of currently resumed (foreground) activities
    private int resumedCount;

    /**
     * Construct an activity counter with a known initial state.
     */
    public ActivityCounter(int numberOfActivities) {
        // A negative starting count is clamped to zero, and every activity is assumed started and
        // resumed, so the counter begins in the foreground when the count is positive.
        createdCount = numberOfActivities < 0 ? 0 : numberOfActivities;
        startedCount = createdCount;
        resumedCount = createdCount;
    }

    @Override
    public final boolean isInBackground() {
        // If no resumed activities -> in background
        return (resumedCount > 0) == false;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdCount += 1;
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (createdCount > 0) {
            createdCount -= 1;
        }

        // Keeps the invariant resumed <= started <= created after a destroy.
        if (startedCount > createdCount) {
            startedCount = createdCount;
            resumedCount = startedCount;
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Derived from the started count, so with 2 started activities one pause leaves 1 resumed
        // and isInBackground stays false; the value is never negative.
        resumedCount = startedCount - 1;
        if (resumedCount < 0) {
            resumedCount = 0;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        resumedCount = startedCount;
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // Started grows by one while below the created count; otherwise one started
        // activity is taken as not yet resumed.
        if (createdCount > startedCount) {
            startedCount += 1;
        } else {
            startedCount = createdCount;
            resumedCount = startedCount - 1;
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // One stopped activity leaves one fewer started, clamped at
        // zero, and resumed is capped to match.
        startedCount -= 1;
        if (startedCount < 0) {
            startedCount = 0;
        }

        if (resumedCount > startedCount) {
            resumedCount = startedCount;
        }
    }

}
