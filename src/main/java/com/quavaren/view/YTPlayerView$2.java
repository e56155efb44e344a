/*
 * Parses a script result string as a Float for the stored callback, passing 0 when parsing fails.
 */
package com.quavaren.view;

import android.webkit.ValueCallback;

class YTPlayerView$2 implements ValueCallback<String> {
	ValueCallback callback;

	YTPlayerView$2() {
	}

	public void onReceiveValue(String value) {
		try {
			callback.onReceiveValue(Float.valueOf(value));
		} catch (NumberFormatException e) {
			callback.onReceiveValue(Float.valueOf(0));
		}

	}

}
