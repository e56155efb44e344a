package com.vallelin.xappanimations;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.vallelin.xappanimationscommon.MicView;
import com.vallelin.xappanimationscommon.R;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Waveform view: the worker thread appends one vertical bar per tick, sized from the current
 * volume, and swaps between two path pairs so the drawing thread reads a finished path.
 */
public class LinWaves extends MicView
{
    public LinWaves(Context context)
    {
        this(context, null);
    }

    public LinWaves(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mMainPaint.setStyle(Paint.Style.STROKE);
        mMainPaint.setStrokeWidth(3);
        mMainPaint.setColor(Color.BLUE);
        // A negative length means infinite until init applies the finiteLength attribute, which
        // defaults to 0 (also infinite).
        mLengthMs = -1;
        mOffsetX = 0;

        init(context, attrs);
    }

    /**
     * <p>Set the animation to be finite in length.</p>
     *
     * <p>Set to zero or a negative number to make the animation infinite.</p>
     *
     * @param duration for the length of the wave
     */
    public void setFiniteLength(int duration, TimeUnit unit)
    {
        // Overflow is checked on the millisecond value, so the limit depends on the unit: 2147483
        // seconds pass, 2147484 seconds throw.
        long lengthInMs = unit.toMillis(duration);
        if (lengthInMs <= Integer.MAX_VALUE)
        {
            mLengthMs = (int)lengthInMs;
        }
        else
        {
            throw new IllegalArgumentException("The duration of the animation is too long. It must be less than " +
                "2147483647 milliseconds.");
        }
    }

    /**
     * Set the primary color for the animation, will be overwritten if setGradientColors is called.
     *
     * @param colorRes Resource ID of color.
     */
    public void setPrimaryColorRes(int colorRes)
    {
        setPrimaryColor(getColorFromResource(colorRes));
    }

    /**
     * Set the paint style
     *
     * @param style 0 primary color, 1 gradient
     */
    public void setStyle(int style)
    {
        // Only 0 and 1 are acted on; any other value keeps the shader that is already set.
        mPaintStyle = style;
        if (mPaintStyle == 0)
        {
            mMainPaint.setShader(null);
        }
        else if (mPaintStyle == 1 && mGradients != null)
        {
            // The gradient runs vertically over the current surface height; before the first
            // surfaceChanged that height is 0, so surfaceChanged builds the shader again.
            mMainPaint.setShader(new LinearGradient(0, 0, 0, mMaxHeight, mGradients, null, Shader.TileMode.MIRROR));
        }
    }

    /**
     * Sets the gradients to be displayed in the animation
     *
     * @param gradients array of gradient colors (Color.WHITE, Color.BLACK etc)
     */
    public void setGradientColors(int[] gradients)
    {
        mGradients = gradients;
        if (mGradients == null)
        {
            mMainPaint.setShader(null);
        }
        else if (mPaintStyle == 1)
        {
            // Gradient colors only take effect while style is 1; otherwise they are stored until
            // setStyle(1) is called.
            mMainPaint.setShader(new LinearGradient(0, 0, 0, mMaxHeight, mGradients, null, Shader.TileMode.MIRROR));
        }
    }

    /**
     * Set the gradient colors using Resource IDs. Will only set gradient if setStyle 1 is set.
     * @param gradientColorRes Resource ID for colors in the array.
     */
    public void setGradientColorRes(int[] gradientColorRes)
    {
        // Throws NullPointerException on a null array; an empty array gives an empty color array,
        // not null.
        int[] gradients = new int[gradientColorRes.length];
        for (int i = 0; i < gradientColorRes.length; i++) {
            gradients[i] = getColorFromResource(gradientColorRes[i]);
        }
        setGradientColors(gradients);
    }

    /**
     * set the primary solid color which will be set if gradient colors is null
     * @param color primary solid color of the animation (Color.RED, Color.YELLOW etc)
     */
    public void setPrimaryColor(int color)
    {
        mMainPaint.setColor(color);
    }

    protected void init(Context ctx, AttributeSet attrs)
    {
        // The 10dp step is how far the bar height, in volume units, can move per tick. Pixel sizes
        // are truncated to int.
        mStabilizingIncreasePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                ctx.getResources().getDisplayMetrics());
        mStrokeWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                ctx.getResources().getDisplayMetrics());
        mSpaceWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, .5f,
                ctx.getResources().getDisplayMetrics());
        // Horizontal pitch of one bar. For example, at density 2.0 the stroke is 6 px and the gap
        // is 1 px, so the pitch is 7 px. At density 1.0 the 0.5dp gap truncates to 0 and the pitch
        // is 3 px.
        mCycleWidth = mStrokeWidthPx + mSpaceWidthPx;

        mMainPaint.setStrokeWidth(mStrokeWidthPx);
        // The Stabilizer must be created after mStabilizingIncreasePx, because it copies that
        // value into a final field when it is constructed.
        mStabilizer = new Stabilizer();

        TypedArray typedArray = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.LinWaves, 0, 0);
        try
        {
            int primarySolidColor = Color.WHITE;
            int finiteLength = 0;
            int style = 0;
            int[] gradients;

            // With no attribute set, all the attributes fall back to these defaults: white,
            // infinite, no gradient and style 0.
            primarySolidColor = typedArray.getColor(R.styleable.LinWaves_primarySolidColor, primarySolidColor);
            finiteLength = typedArray.getInteger(R.styleable.LinWaves_finiteLength, finiteLength);
            gradients = getGradients(typedArray);
            style = typedArray.getInt(R.styleable.LinWaves_style, style);

            setPrimaryColor(primarySolidColor);
            // finiteLength is read in seconds, not milliseconds.
            setFiniteLength(finiteLength, TimeUnit.SECONDS);
            setGradientColors(gradients);
            // Style is applied after the gradients so that style 1 can build the shader from them.
            setStyle(style);
        }
        finally
        {
            typedArray.recycle();
        }
    }

    private int[] getGradients(TypedArray typedArray) {
        int gradientColors[] = null;
        // Resource arrays are not loaded in the layout editor, so the gradient stays null there.
        if (!isInEditMode()) {
            // read resource id from typedArray
            int resourceId = typedArray.getResourceId(R.styleable.LinWaves_gradientColors, -1);
            if (resourceId >= 0) {
                // get resource from it into TypedArray
                Resources resources = getContext().getResources();
                TypedArray resourceArray = resources.obtainTypedArray(resourceId);
                gradientColors = new int[resourceArray.length()];
                for (int i = 0; i < gradientColors.length; i++) {
                    gradientColors[i] = resourceArray.getColor(i, Color.WHITE);
                }
                // it's ready, so recycle it
                resourceArray.recycle();

                // and now get resource as int[]
                if (resourceId >= 0) {
                    // This reread replaces the colors decoded above, so color references in the
                    // array are not resolved here.
                    gradientColors = getContext().getResources().getIntArray(resourceId);
                }
            }
        }

        return gradientColors;
    }

    @Override
    protected void drawOnThread(Canvas canvas)
    {
        // These path fields are swapped by the worker thread while this method runs, and nothing
        // synchronizes them.
        canvas.drawPath(mDrawMainPath, mMainPaint);
        canvas.drawPath(mDrawFillerPath, mMainPaint);
    }

    @Override
    public void surfaceCreated()
    {
        // Reset all paths
        mFillerPathOne.rewind();
        mFillerPathTwo.rewind();
        mMainPathOne.rewind();
        mMainPathTwo.rewind();
    }

    @Override
    public void surfaceChanged(int width, int height)
    {
        mCenterY = height >> 1;
        mMaxHeight = height;
        calculateOffset(width);
        // The number of bars that fit between the start and stop x. A new array here drops the old
        // bars, and the Stabilizer is then reset to match.
        int totalCyclesInAnim = (mStopX - mOffsetX) / mCycleWidth;
        mLines = new Line[totalCyclesInAnim];
        mStabilizer.onSurfaceChanged();

        if(mPaintStyle == 1 && mGradients != null)
        {
            mMainPaint.setShader(new LinearGradient(0, 0, 0, height, mGradients, null, Shader.TileMode.MIRROR));

        }
    }

    @Override
    public void setVolume(int volume)
    {
        mCurrentVolume = volume;
        // Setting the volume always restarts the climb, even when the new volume is lower.
        mStabilizer.setVolume(volume);
    }

    private void calculateOffset(int width)
    {
        // In infinite mode the bars span the full width.
        if (mLengthMs <= 0)
        {
            mOffsetX = 0;
            mStopX = width;
        }
        else
        {
            // Get the number of cycles we can fill with this screen.
            int totalCycles = width / mCycleWidth;

            // The length of the animation that we are going to represent.
            int cyclesInAnimation = mLengthMs / 50;

            // If we can't fit the lines equally on the screen, then just
            // stretch all of it out!
            if (totalCycles < cyclesInAnimation)
            {
                mOffsetX = 0;
                mStopX = width;
            }
            else
            {
                // Get the offset of the first cycle
                int cyclesOnSide = (totalCycles - cyclesInAnimation) >> 1;
                mOffsetX = cyclesOnSide * mCycleWidth;
                mStopX = mOffsetX + (cyclesInAnimation * mCycleWidth);
            }
        }
    }

    @Override
    protected void workOnThread() throws Exception
    {
        mStabilizer.run();

        try
        {
            // The 50 ms tick matches the divisor in calculateOffset, so one sweep takes about
            // mLengthMs.
            Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------
    // If the lines were data types they would be the following
    // information.
    //--------------------------------------------------------------

    static class Line
    {
        int x;
        int height;
        int topY;
        int bottomY;
    }

    private int[] mGradients;
    private int mPaintStyle;
    private int mCenterY;
    private int mStabilizingIncreasePx;
    private int mStrokeWidthPx;
    private int mSpaceWidthPx;
    private int mMaxHeight;
    private int mCycleWidth;
    private int mCurrentVolume;
    private Line[] mLines;
    private Path mMainPathOne = new Path();
    private Path mMainPathTwo = new Path();
    private Path mFillerPathOne = new Path(mMainPathOne);
    private Path mFillerPathTwo = new Path(mMainPathOne);
    private Path mDrawMainPath = mMainPathOne;
    private Path mDrawFillerPath = mFillerPathOne;
    private AtomicBoolean mUsingOne = new AtomicBoolean(true);
    private Paint mMainPaint = new Paint();
    private int mLengthMs;
    private int mOffsetX;
    private int mStopX;
    private Stabilizer mStabilizer;

    /**
     * Runs only on the worker thread. Each call adds one bar and moves the bar height toward
     * mCurrentVolume by mIncrease per call.
     */
    private class Stabilizer implements Runnable
    {
        /**
         * How much we should increase per iteration of the run command.
         */
        final int mIncrease = mStabilizingIncreasePx;
        int mLastLine;
        int mLastX;
        int mLastVolume;
        int mRunIncrease;
        int mVolumeTo;

        public void onSurfaceChanged()
        {
            // Starts at 1 so that the first run builds exactly one bar (end = 0).
            mLastLine = 1;
            mLastX = mOffsetX;

            mVolumeTo = 0;
            mLastVolume = 0;
            mRunIncrease = mLastVolume < mCurrentVolume ?
                    mStabilizingIncreasePx :
                    -mStabilizingIncreasePx;
        }

        public void setVolume(int volume)
        {
            mVolumeTo = volume;
            mRunIncrease = mIncrease;
        }

        @Override
        public void run()
        {
            final int end;
            // After a full sweep, start again from the left edge. The existing Line objects are
            // reused, so their x values are kept.
            if (mLastLine >= mLines.length)
            {
                mLastX = mOffsetX;
                mLastLine = 1;
            }
            mLastVolume += mRunIncrease;

            // The height climbs until it passes the volume, then falls. Once it drops below 1 it
            // holds at 1 until setVolume is called again.
            if (mLastVolume > mCurrentVolume)
            {
                mLastVolume = mCurrentVolume;
                mRunIncrease = -mIncrease;
            }
            else if (mLastVolume < 1)
            {
                mLastVolume = 1;
                mRunIncrease = 0;
            }

            // Recalculate the last line for new data of the cycle
            float perc = Math.min(mLastVolume, 100)/100.0f;
            int lineHeight = (int)(mMaxHeight * perc);

            // Keep the bar at least one stroke width tall so that it stays visible.
            if (lineHeight < mStrokeWidthPx)
            {
                lineHeight = mStrokeWidthPx;
            }

            final int halfHeight = lineHeight >> 1;
            final boolean usePathOne = mUsingOne.get();

            // Get the current paths
            Path usePath = usePathOne ? mMainPathTwo : mMainPathOne;
            Path useFillerPath = usePathOne ? mFillerPathTwo : mFillerPathOne;
            usePath.rewind();

            Line lastLine = null;
            // End never changes, so we will set it
            // to the amount we need right at the beginning
            end = mLastLine - 1;

            // Iterate through all of the lines that we have and
            // construct their representations inside of Skia.
            for (int i = 0; i <= end; i++)
            {
                // Get the current line
                Line line = mLines[i];

                // If the line is null, then it literally has not been created before.
                if (line == null)
                {
                    // Create the new lines and add it
                    mLines[i] = line = new Line();
                    line.x = mLastX;
                    mLastX += mCycleWidth;
                }

                // If we are on the last line, then we need to resubmit
                // it all the time. If we are on the last line, then we
                // need to recalculate its position as its moving and expanding.
                if (i == end)
                {
                    line.height = lineHeight;
                    line.bottomY = mCenterY + halfHeight;
                    line.topY = mCenterY - halfHeight;
                }

                /*
                 * Add the line to the path we are editing.
                 *
                 * Drawing takes place outside of the iterations. We make all the shapes
                 * here and use it wherever we need it.
                 */
                usePath.moveTo(line.x, line.bottomY);
                usePath.lineTo(line.x, line.topY);

                // Declare that we are done with this line.
                lastLine = line;
            }

            // Get the first line of the cycle so we can draw it the rest of the way
            // home
            Line firstLine = mLines[0];
            // Filler lines draw the center line from the left edge to the first bar and from the
            // last bar to the right edge.
            useFillerPath.reset();
            useFillerPath.moveTo(0, mCenterY);
            useFillerPath.lineTo(firstLine.x, mCenterY);

            useFillerPath.moveTo(lastLine.x, mCenterY);
            useFillerPath.lineTo(getWidth(), mCenterY);

            // Change the paths we are drawing from
            mDrawMainPath = usePath;
            mDrawFillerPath = useFillerPath;

            // Set the new lines
            mUsingOne.set(!usePathOne);

            // Each tick shows one more bar, until the wrap check at the top of this method.
            mLastLine++;
        }
    }
}
