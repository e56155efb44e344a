/*
 * Draws a small "open externally" glyph as a Drawable: a tray with an upward arrow and a stem
 * above it, sized from dimension resources. The constructor builds both paths once, in coordinates
 * centred on the origin. draw() moves the canvas to the centre of the bounds before drawing them,
 * so new bounds move the glyph but never rescale it. The intrinsic size reported is the resource
 * size, so containers that size to it get a matching square.
 */
package vallelin.sdk.inappbrowser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import vallelin.sdk.R;

final class ExternalBrowserIcon extends Drawable
{
    private final Path boxPath = new Path();
    private final Paint boxPaint = new Paint();
    private final Path arrowPath = new Path();
    private final Paint arrowPaint = new Paint();
    /**
     * Square edge in pixels, kept so the intrinsic size is still reported after setBounds is
     * called again.
     */
    private final int size;

    public ExternalBrowserIcon(final Context context)
    {
        final Resources resources = context.getResources();
        final int strokeWidth = resources.getDimensionPixelSize(R.dimen.xapp_stroke_width__);
        final int padding = resources.getDimensionPixelSize(R.dimen.xapp_icon_padding__);
        final int bounds = resources.getDimensionPixelSize(R.dimen.xapp_icon_size__);
        size = bounds;
        setBounds(0, 0, bounds, bounds);

        // Create the box.
        boxPaint.setColor(Color.GRAY);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(strokeWidth);
        boxPaint.setShadowLayer(3.0f, 1, 1, Color.BLACK);

        arrowPaint.setColor(Color.GRAY);
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arrowPaint.setStrokeWidth(strokeWidth);
        arrowPaint.setShadowLayer(3.0f, 1, 1, Color.BLACK);

        // Example with bounds 48, padding 8 and stroke 2: squareEdge 32, quarter 8, left -14,
        // right 14. The tray's sides are inset by one stroke width from a 32-pixel square centred
        // on the origin.
        final int squareEdge = ((bounds - (padding * 2)));
        final int quarter = squareEdge >> 2;
        final int left = -(squareEdge >> 1) + strokeWidth;
        final int right = left + squareEdge - (strokeWidth * 2);
        // top and bottom both take the value of right, so the tray's base sits at y = right (14 in
        // the example) and its sides rise by quarter, to y = 6.
        final int top = right;
        final int bottom = right;

        // With squareEdge 32: arrowWidth 6, arrowLength 3, arrowLeft -3, arrowRight 3 and arrowTop
        // -4, giving a head 6 pixels wide whose tip is 4 pixels above the origin.
        final int arrowWidth = squareEdge / 5;
        final int arrowLength = arrowWidth >> 1;
        final int arrowLeft = 0 - arrowLength;
        final int arrowRight = 0 + arrowLength;
        final int arrowTop = 0 - (squareEdge >> 3);
        final int arrowBottom = 0;

        boxPath.moveTo(left, bottom - quarter);
        boxPath.lineTo(left, bottom);
        boxPath.lineTo(right, top);
        boxPath.lineTo(right, top - quarter);

        // Closed triangle for the arrow head, which FILL_AND_STROKE on arrowPaint fills solid.
        arrowPath.moveTo(arrowLeft, arrowBottom);
        arrowPath.lineTo(arrowRight, arrowBottom);
        arrowPath.lineTo(arrowLeft + arrowLength, arrowTop);
        arrowPath.lineTo(arrowLeft, arrowBottom);

        // Separate subpath for the stem, running from the origin down by quarter toward the tray.
        arrowPath.moveTo(arrowLeft + arrowLength, arrowBottom);
        arrowPath.lineTo(arrowLeft + arrowLength, arrowBottom + quarter);
    }

    @Override
    public void draw(final Canvas canvas)
    {
        final Rect bounds = getBounds();
        canvas.save();
        // The paths were built around (0,0), so this translation centres the glyph in any bounds;
        // save/restore keeps the translation from leaking into later drawing on the same canvas.
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        canvas.drawPath(boxPath, boxPaint);
        canvas.drawPath(arrowPath, arrowPaint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth()
    {
        // A menu item resets the bounds to the intrinsic size, which would otherwise be -1.
        return size;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return size;
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.RGBA_8888;
    }

    @Override
    public void onBoundsChange(final Rect bounds)
    {
    }

    @Override
    public void setAlpha(final int alpha)
    {
        boxPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter)
    {
        boxPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
