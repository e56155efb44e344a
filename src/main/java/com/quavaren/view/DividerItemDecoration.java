package com.quavaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Decoration for RecyclerView that draws a solid line between items.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint _paint;
    private final int _size;
    private final int _orientation;
    private final Rect _bounds = new Rect();
    private final int _startMargin, _endMargin;

    /**
     * Constructor. Color should include full alpha value (i.e. 0xff).
     *
     * @param context Context from which to load display density.
     * @param color int representing line color.
     * @param startMargin Amount to indent line at start of separator. This is sometimes referred
     *                    to as 'inset'.
     * @param endMargin Amount to indent line at end of separator. This is sometimes referred to
     *                  as 'outset'.
     * @param orientation RecyclerView.VERTICAL or RecyclerView.HORIZONTAL.
     */
    public DividerItemDecoration(Context context, int color, int startMargin, int endMargin, int orientation) {
        // Any other value is rejected so the two drawing paths stay exhaustive.
        if (!(orientation == RecyclerView.VERTICAL ||
                orientation == RecyclerView.HORIZONTAL)) {
            throw new IllegalArgumentException("invalid orientation");
        }
        _orientation = orientation;

        // The line is one density-independent pixel, rounded to whole pixels; for example, a
        // density of 2.75 gives 3.
        _size = (int) (context.getResources().getDisplayMetrics().density + 0.5f);

        // Margins are in pixels and are used without scaling.
        _paint = new Paint();
        _paint.setColor(color);

        _startMargin = startMargin;
        _endMargin = endMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The first adapter item gets no gap, so dividers only sit between items.
        if (parent.getChildAdapterPosition(view) == 0) {
            return;
        }

        if (_orientation == RecyclerView.VERTICAL) {
            // The space is reserved above or left of each item, which is where onDraw paints the
            // line.
            outRect.top = _size;
        } else {
            outRect.left = _size;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (_orientation == RecyclerView.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        // The rect is reused to avoid allocating during every draw.
        Rect bounds = _bounds;
        bounds.left = parent.getPaddingLeft() + _startMargin;
        bounds.right = parent.getWidth() - parent.getPaddingRight() - _endMargin;

        final int childCount = parent.getChildCount();
        // Drawing starts at the second visible child because each line sits before its child. If
        // the first visible child is not adapter item 0, its gap is left unpainted.
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();

            // The line ends at the child's outer margin edge.
            bounds.bottom = child.getTop() - params.topMargin;
            bounds.top = bounds.bottom - _size;

            c.drawRect(bounds, _paint);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        Rect bounds = _bounds;
        bounds.top = parent.getPaddingTop() + _startMargin;
        bounds.bottom = parent.getHeight() - parent.getPaddingBottom() - _endMargin;

        final int childCount = parent.getChildCount();
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();

            // The line ends at the child's outer margin edge.
            bounds.right = child.getLeft() - params.leftMargin;
            bounds.left = bounds.right - _size;

            c.drawRect(bounds, _paint);
        }
    }
}
