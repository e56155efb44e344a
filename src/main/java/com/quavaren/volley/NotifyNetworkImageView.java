/*
 * NetworkImageView that, after each setImageBitmap, calls an optional listener with itself and the
 * bitmap just set.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class NotifyNetworkImageView extends NetworkImageView {
	public interface NotifyNetworkImageViewListener {
		void onBitmapLoaded(NotifyNetworkImageView networkImageView, Bitmap bitmap);
	}

	protected NotifyNetworkImageView() {
		super(null);
	}

	public NotifyNetworkImageView(Context context) {
		super(context);
	}

	public NotifyNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null means no notification; it can be set or replaced at any time.
	 */
	private NotifyNetworkImageViewListener _listener;

	public void setNotifyNetworkImageViewListener(NotifyNetworkImageViewListener listener) {
		_listener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// The superclass runs first, so the listener sees a view that already shows the bitmap.
		super.setImageBitmap(bm);
		if (_listener != null) {
			_listener.onBitmapLoaded(this, bm);
		}
	}
}
