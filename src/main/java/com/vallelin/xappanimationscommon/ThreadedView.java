/*
 * Runs a SurfaceView whose content is produced by two background loops. When the surface is
 * created, a two-thread pool starts a worker loop that calls workOnThread over and over and a
 * drawer loop that locks the canvas, clears it, paints the stored background and calls
 * drawOnThread. Subclasses get size through surfaceChanged(int, int) and cleanup through
 * onSurfaceDestroyed. On destruction both loops are told to stop and the call blocks until the
 * draw loop has ended. The transparent attribute decides both the pixel format and whether the
 * surface sits on top.
 */
package com.vallelin.xappanimationscommon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadedView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Painted onto the surface by the drawer each frame, because the background setters below
     * store it here instead of passing it to the view.
     */
    private Drawable mBackground;
    private boolean mIsTransparent;
    private boolean mIsZOrderOnTop;
    private Drawer mDrawer;
    private Worker mWorker;
    private ExecutorService mThread;
    private Future<?> mDrawTask;

    public ThreadedView(Context context)
    {
        this(context, null);
    }

    public ThreadedView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup(context, attrs);
    }

    /**
     * Get color compatible with both API<23 and >23.
     * @param colorRes Resource ID color from R.color.
     * @return Color integer.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected final int getColorFromResource(int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getContext().getColor(colorRes);
        } else {
            return getResources().getColor(colorRes);
        }
    }

    public void setTransparent(boolean isTransparent)
    {
        setTransparent(isTransparent, getHolder());
    }

    @Override
    public void setBackground(Drawable background)
    {
        setBackgroundDrawable(background);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable)
    {
        // super is never called, so the view itself keeps no background; onLayout sizes this
        // drawable to the view.
        mBackground = drawable;
    }

    @Override
    public void setZOrderOnTop(boolean isOnTop)
    {
        super.setZOrderOnTop(isOnTop);
        // Kept so that switching transparency off can restore the caller's own z-order choice.
        mIsZOrderOnTop = isOnTop;
    }

    protected void surfaceCreated() {}

    protected void surfaceChanged(int width, int height) {}

    protected void onSurfaceDestroyed() {}

    protected void drawOnThread(Canvas canvas) throws Exception {}

    protected void workOnThread() throws Exception {}

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if(mBackground != null)
        {
            mBackground.setBounds(0, 0, right - left, bottom - top);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        // Exactly two threads, one per loop; each loop holds its thread until its flag is cleared.
        mThread = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        mDrawTask = mThread.submit(mDrawer = new Drawer(holder));
        mThread.submit(mWorker = new Worker());

        setTransparent(mIsTransparent, holder);
        // Both loops are already submitted, so work steps and frames can run before this hook or
        // before surfaceChanged; anything they throw is swallowed by RunningThread and the step is
        // retried.
        surfaceCreated();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        surfaceChanged(width,height);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        // Runs before the loops are stopped, so the subclass can still be called from both threads
        // here.
        onSurfaceDestroyed();

        mDrawer.setRunning(false);
        mWorker.setRunning(false);
        // Stops new tasks only; running loops end when they next check their flag. The worker is
        // not awaited and may finish one more step after this method returns.
        mThread.shutdown();

        // The surface must not be used once this returns, so wait for the draw loop to end.
        try
        {
            mDrawTask.get();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException ignored) {}
    }

    @Override
    public boolean post(Runnable r)
    {
        // In edit mode runnables are dropped and false is returned.
        return isInEditMode()?false:super.post(r);
    }

    @Override
    public boolean postDelayed(Runnable r, long delayed)
    {
        return isInEditMode()?false:super.postDelayed(r, delayed);
    }

    private class Worker extends RunningThread
    {
        @Override
        protected void doWork() throws Exception
        {
            workOnThread();
        }
    }

    private class Drawer extends RunningThread
    {
        private final SurfaceHolder mHolder;

        public Drawer(SurfaceHolder holder)
        {
            mHolder = holder;
        }

        @Override
        protected void doWork() throws Exception
        {
            Canvas canvas = mHolder.lockCanvas();

            try
            {
                if (canvas != null)
                {
                    // Clears the whole surface so nothing from the previous frame remains.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    if (mBackground != null)
                    {
                        mBackground.draw(canvas);
                    }

                    drawOnThread(canvas);
                }
            }
            finally
            {
                // In finally so the canvas is posted even when drawOnThread throws.
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private abstract class RunningThread implements Runnable
    {
        /**
         * Volatile so a stop written on the UI thread is seen by the loop thread.
         */
        private volatile boolean mRunning = true;

        public void setRunning(boolean running)
        {
            mRunning = running;
        }

        @Override
        public final void run()
        {
            // No delay here; any pacing has to come from doWork, such as the sleep in a subclass's
            // workOnThread.
            while (mRunning)
            {
                try
                {
                    // Any Exception is ignored and the loop goes on; an Error still ends it.
                    doWork();
                }
                catch (Exception ignored) {}
            }
        }

        protected abstract void doWork() throws Exception;
    }

    private void setTransparent(boolean isTransparent, SurfaceHolder holder)
    {
        mIsTransparent = isTransparent;

        // Transparency forces the surface on top, otherwise the saved setZOrderOnTop value
        // applies.
        if (mIsTransparent)
        {
            super.setZOrderOnTop(true);
        }
        else
        {
            super.setZOrderOnTop(mIsZOrderOnTop);
        }

        // Null-checked because the public overload passes getHolder().
        if (holder != null)
        {
            if (mIsTransparent)
                holder.setFormat(PixelFormat.TRANSPARENT);
            else
                holder.setFormat(PixelFormat.OPAQUE);
        }
    }

    private void setup(Context context, AttributeSet attrs)
    {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ThreadedView, 0, 0);

        boolean isTransparent = true;

        try
        {
            // Missing attribute means transparent.
            isTransparent = typedArray.getBoolean(R.styleable.ThreadedView_transparent, true);
        }
        finally
        {
            typedArray.recycle();
        }

        // Lets the surface lifecycle start and stop the loops.
        getHolder().addCallback(this);

        if(!isInEditMode())
            setTransparent(isTransparent);
    }
}
