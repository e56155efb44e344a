package com.quavaren.media.cast;

import android.util.Log;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

public class QuavarenCastManager extends VideoCastManager {

	private static final String TAG = QuavarenCastManager.class.getSimpleName();
	
	private static QuavarenCastManager __instance;
    /**
     * Throws IllegalStateException rather than returning null when __instance has not been
     * assigned, so callers can rely on a non-null result.
     */
    public static QuavarenCastManager getInstance() {
		if (__instance == null) {
			String msg = "No " + QuavarenCastManager.class.getSimpleName() + " instance was found, did you forget to initialize it?";
			Log.e(TAG, msg);
			throw new IllegalStateException(msg);
		}
		return __instance;
	}

    /**
     * Creates the instance that getInstance returns, once; the application calls it with the Cast
     * receiver's application id before MediaService starts.
     */
    public static synchronized QuavarenCastManager initialize(String applicationId) {
		if (__instance == null) {
			Log.d(TAG, "Initializing for receiver application " + applicationId);
			__instance = new QuavarenCastManager();
		}
		return __instance;
	}
    
    /**
     * Protected so instances come from this class or a subclass rather than from outside callers.
     */
    protected QuavarenCastManager() {
	}
}
