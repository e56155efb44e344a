/*
 * Converts a player state code string to a PlayerState for the stored callback.
 */
package com.quavaren.view;

import android.webkit.ValueCallback;

class YTPlayerView$3 implements ValueCallback<String> {
	ValueCallback callback;

	YTPlayerView$3() {
	}

	public void onReceiveValue(String value) {
		callback.onReceiveValue(YTPlayerView.playerStateForString(value));
	}

}
