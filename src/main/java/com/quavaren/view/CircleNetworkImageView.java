/*
 * Draws a Volley network image as a circle inside a ring. When the view holds a bitmap and has
 * room inside its padding, onDraw scales the bitmap to cover the largest circle that fits and
 * centres it through a shader matrix. It paints that disc, then strokes the ring over its edge.
 * Otherwise it falls back to the normal ImageView drawing. The border paint is set up in the
 * constructor, kept between draws and recoloured by setBorderColor.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that draws its image cropped to a circle (centre crop), inside a ring of the
 * border color.
 */
public class CircleNetworkImageView extends NetworkImageView {
    private final Paint _imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw; setScale replaces the whole matrix, so nothing from the previous frame
     * carries over.
     */
    private final Matrix _matrix = new Matrix();

    public CircleNetworkImageView(Context context) {
        this(context, null);
    }

    public CircleNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _borderPaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, so on a density 3.0 screen the ring is 6 px wide.
        _borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        _borderPaint.setColor(Color.WHITE);
    }

    public void setBorderColor(int color) {
        _borderPaint.setColor(color);
        // The ring is only repainted on the next draw, so the view is invalidated to show the new
        // color at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Drawable drawable = getDrawable();
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Without a bitmap to shade, or with no room inside the padding, the plain ImageView
        // drawing is used.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
                || width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }
        final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        final float borderWidth = _borderPaint.getStrokeWidth();
        final float cx = getPaddingLeft() + width / 2f;
        final float cy = getPaddingTop() + height / 2f;
        // Half the smaller side, so the circle fits the content box; a 200×100 content area gives
        // radius 50.
        final float radius = Math.min(width, height) / 2f;

        // Scales the bitmap to cover the circle and centres it
        final float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
        // Example: radius 50 and a 400×200 bitmap give scale = max(100/400, 100/200) = 0.5. The
        // bitmap becomes 200×100, which covers the 100 px circle; the extra width is cropped.
        _matrix.setScale(scale, scale);
        // Moves the scaled bitmap's centre onto (cx, cy); in the example, the 200 px wide bitmap
        // is shifted to start at cx − 100.
        _matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        // CLAMP only affects pixels outside the bitmap, and the covering scale keeps those out of
        // the circle.
        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(_matrix);
        _imagePaint.setShader(shader);

        // The image disc stops at radius − borderWidth. The stroke is centred at radius −
        // borderWidth/2, so it spans exactly from the image edge out to the circle edge.
        canvas.drawCircle(cx, cy, radius - borderWidth, _imagePaint);
        canvas.drawCircle(cx, cy, radius - borderWidth / 2f, _borderPaint);
    }
}
