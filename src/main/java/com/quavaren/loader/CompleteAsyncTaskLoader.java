package com.quavaren.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader with the usual start, stop and reset handling done: it keeps its last
 * result, delivers it again when started, and loads when it has none or its content changed.
 * Subclasses only implement loadInBackground().
 */
public abstract class CompleteAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    private D _data;

    public CompleteAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        // A result that arrives after reset is dropped, so it cannot put data back into a reset
        // loader.
        if (isReset()) {
            return;
        }
        // Kept even while stopped, so the next start can deliver it again without loading.
        _data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (_data != null) {
            deliverResult(_data);
        }
        // takeContentChanged also clears the flag, so one change causes one reload.
        if (takeContentChanged() || _data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any load still running, and clears the kept result after that.
        onStopLoading();
        _data = null;
    }
}
