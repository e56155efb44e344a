/*
 * Abstract JSON request whose only constructor fixes GET and passes null URL, body and listeners.
 */
package com.quavaren.volley;

import com.android.volley.toolbox.JsonRequest;

public abstract class JsonArrayRequest<T> extends JsonRequest<T> {

	protected JsonArrayRequest() {
		super(Method.GET, null, null, null, null);
	}
}
