/*
 * VolleyError that keeps the original failure together with a bitmap decoded from cache, so an
 * error listener can still show an image.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

@SuppressWarnings("unused")
public class CacheImageVolleyError extends VolleyError {
	private static final long serialVersionUID = -4044895985503245049L;
	public final Bitmap data;

	public CacheImageVolleyError(VolleyError volleyError, Bitmap data) {
		super(volleyError);
		this.data = data;
	}
}
