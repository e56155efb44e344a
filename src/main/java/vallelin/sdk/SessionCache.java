package vallelin.sdk;

import android.content.Context;

/**
 * Holds the application context, the config and the session returned by initialization.
 * The instance itself is the lock that guards the session.
 */
final class SessionCache {
    final Context context;
    final Config config;
    volatile SessionInfo session;

    public SessionCache(Context context, Config config) {
        this.context = context;
        // A null config becomes a default one, so config is never null.
        this.config = config != null ? config : new Config();
    }

    public final SessionInfo getSession() {
        SessionInfo session;
        synchronized(this) {
            session = this.session;
        }
        return session;
    }
}
