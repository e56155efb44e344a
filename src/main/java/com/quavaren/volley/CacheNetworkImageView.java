package com.quavaren.volley;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The no-argument constructor is protected and passes a null context.
 */
public class CacheNetworkImageView extends NetworkImageView {

	protected CacheNetworkImageView() {
		super(null);
	}

	public CacheNetworkImageView(Context context) {
		super(context);
	}

	public CacheNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
