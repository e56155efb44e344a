/*
 * VolleyError that keeps the original failure plus a result parsed from cache; it is typed Object
 * for any request type.
 */
package com.quavaren.volley;

import com.android.volley.VolleyError;

public class VolleyErrorWithCachedResponse extends VolleyError {
	private static final long serialVersionUID = -569310691715022402L;
	public final Object response;

	public VolleyErrorWithCachedResponse(VolleyError volleyError, Object response) {
		super(volleyError);
		this.response = response;
	}
}
