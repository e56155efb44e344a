package vallelin.sdk;

import android.app.Application;
import android.content.Context;

import java.util.HashSet;

/**
 * Holds the application context and the activity lifecycle callbacks that were added for it.
 */
final class LifecycleRegistry {
    final Context context;
    final HashSet<Application.ActivityLifecycleCallbacks> callbacks;

    LifecycleRegistry(Context context) {
        // Stores only the application context, so an activity passed in is not held.
        this.context = context.getApplicationContext();
        callbacks = new HashSet<>();
    }
}
