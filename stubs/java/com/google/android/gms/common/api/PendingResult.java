// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (base library,
// which needs the Google Play services app that Robolectric lacks). Only setResultCallback and
// cancel. The result is known when it is made; as with the real one it reaches the callback later,
// on the main thread, unless cancelled first.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R _result;
    private boolean _isCanceled;

    public PendingResult(R result) {
        _result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!_isCanceled) {
                    callback.onResult(_result);
                }
            }
        });
    }

    public void cancel() {
        _isCanceled = true;
    }
}
