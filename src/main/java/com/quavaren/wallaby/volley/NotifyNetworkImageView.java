/*
 * Image view that forwards each bitmap it is given to an optional listener after displaying it.
 */
package com.quavaren.wallaby.volley;

import android.graphics.Bitmap;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Extension of {@link NetworkImageView} that notifies listeners when the bitmap is loaded
 */
public class NotifyNetworkImageView extends NetworkImageView {
	@SuppressWarnings("JavaDoc")
	public interface NotifyNetworkImageViewListener {
		void onBitmapLoaded(NotifyNetworkImageView networkImageView, Bitmap bitmap);
	}

	private NotifyNetworkImageViewListener _listener;

	public void setNotifyNetworkImageViewListener(NotifyNetworkImageViewListener listener) {
		_listener = listener;
	}

	/**
	 * The listener runs after the superclass has set the bitmap and receives that same bitmap;
	 * with no listener set, behaviour is unchanged.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (_listener != null) {
			_listener.onBitmapLoaded(this, bm);
		}
	}

	protected NotifyNetworkImageView() {
		super(null);
	}
}
