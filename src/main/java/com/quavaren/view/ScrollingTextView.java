package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A View for scrolling text.
 */
public class ScrollingTextView extends TextView implements Runnable {

    /**
     * Multiplied by the scroll distance in pixels to give the duration in milliseconds, so a
     * larger value scrolls more slowly. Example: 300 px at 15 gives 4500 ms.
     */
    private float _speed = 15;
    private boolean _continuousScrolling = true;

    private Scroller _scroller;

    public interface ScrollingTextViewListener {
        public void onScrollFinished(ScrollingTextView scrollingTextView);
    }

    private ScrollingTextViewListener _listener;

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeScrollingTextView(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeScrollingTextView(context);
    }

    public ScrollingTextView(Context context) {
        super(context);
        initializeScrollingTextView(context);
    }

    public void setListener(ScrollingTextViewListener listener) {
        _listener = listener;
    }

    /**
     * Determines whether the scroller starts again after it's complete.
     */
    public void setContinuousScrolling(boolean continuousScrolling) {
        _continuousScrolling = continuousScrolling;
    }

    /**
     * Sets the speed of the scroller. The speed is 15 by default.
     */
    public void setSpeed(float speed) {
        this._speed = speed;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Starts a scroll once the view has a width; a scroll already running is left alone, so
        // relayouts do not restart it.
        if (_scroller.isFinished()) {
            scroll();
        }
    }

    @Override
    public void run() {
        // Polls once per frame until the scroller finishes, then notifies the listener and
        // restarts if continuous scrolling is on.
        if (_scroller.isFinished()) {
            if (_listener != null) {
                _listener.onScrollFinished(this);
            }

            if (_continuousScrolling) {
                scroll();
            }
        } else {
            post(this);
        }
    }

    private void scroll() {
        // Get the width of the view
        int viewWidth = getWidth();

        // Get the width of the visible (displayed) part of the view. It does not include the padding.
        int textViewWidth = viewWidth - getPaddingLeft() - getPaddingRight();

        // Begins with the text fully off the right edge, at minus the visible width, so it enters
        // from the right.
        final int start = -textViewWidth;
        // Get the width of the whole string, or how far we should scroll.
        int distance = textViewWidth + (int) getPaint().measureText(getText().toString());
        // Make scrolling simulation for right to left scrolling
        int time = (int) (distance * _speed);

        _scroller.startScroll(start, 0, distance, 0, time);

        post(this);
    }

    private void initializeScrollingTextView(Context context) {
        _scroller = new Scroller(context, new LinearInterpolator());
        // The TextView drives its scroll position from this scroller, which is what moves the
        // text.
        setScroller(_scroller);
    }

}
