package com.talvetix.util;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {
    private static final AtomicInteger _nextGeneratedId = new AtomicInteger(1);

    /**
     * Returns an id for a view made in code that does not clash with the ids aapt gives (those
     * have a non-zero top byte). View.generateViewId exists only from API 17; below that the same
     * counter is kept here.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        // Retry when another thread took the value first, so two callers never get the same id in
        // one pass of the counter.
        for (;;) {
            final int result = _nextGeneratedId.get();
            int newValue = result + 1;
            // Wraps to 1 past 0x00FFFFFF, keeping the top byte zero and clear of aapt ids.
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (_nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
