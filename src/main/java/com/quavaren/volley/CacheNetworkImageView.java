package com.quavaren.volley;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Constructor is protected and passes a null context.
 */
public class CacheNetworkImageView extends NetworkImageView {

	protected CacheNetworkImageView() {
		super(null);
	}

}
