package vallelin.sdk.util;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A handler thread whose quitSafely() also works below API 18, where it falls back to posting
 * a call to quit() on the thread's Looper.
 */
public final class SafeHandlerThread extends HandlerThread
{


    /**
     * @see HandlerThread#HandlerThread(String)
     */
    public SafeHandlerThread(final String name)
    {
        super(name);
    }



    /**
     * Wraps quitSafely. On API levels below 18 a call to quit() is posted to this thread's Looper,
     * so that messages already queued are handled first.
     *
     * @return false if the looper is not available, true otherwise.
     */
    @Override
    public final boolean quitSafely()
    {
        boolean ret = false;
        // quitSafely() exists on HandlerThread only from API 18, which is JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            ret = super.quitSafely();
        }
        else
        {
            // getLooper() waits while the thread is alive and its looper has not yet been created.
            // It returns null if the thread was never started or has already ended, and in that
            // case nothing is posted.
            final Looper looper = getLooper();
            if (looper != null)
            {
                new Handler(looper)
                        .post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // This runs on the looper thread after the messages queued before
                                // it. Messages posted later with a delay may be dropped by quit().
                                SafeHandlerThread.this.quit();
                            }
                        });
                ret = true;
            }
        }
        return ret;
    }
}
