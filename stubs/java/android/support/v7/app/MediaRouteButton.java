// Stand-in for the support library's android.support.v7.app.MediaRouteButton (mediarouter-v7 is
// not served): a view showing the Cast route indicator, a white square with the word "Cast" cut out. Its private mRemoteIndicator is the
// drawable that the app's ColorableMediaRouteButton reads by reflection to tint it. A tap goes to
// the click listener, which the stand-in VideoCastManager.addMediaRouterButton sets in place of the
// route dialog.
package android.support.v7.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private final Drawable mRemoteIndicator;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A fixed 24 dp square replaces the library's themed indicator, which also changes with
        // the connection state.
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        Bitmap indicator = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(indicator);
        canvas.drawColor(Color.WHITE);
        // The word's letters are transparent, so it reads in whatever colour the app tints the square.
        Paint word = new Paint(Paint.ANTI_ALIAS_FLAG);
        word.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        word.setTypeface(Typeface.DEFAULT_BOLD);
        word.setTextSize(size * 0.36f);
        word.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Cast", size / 2f, (size - word.ascent() - word.descent()) / 2f, word);
        mRemoteIndicator = new BitmapDrawable(context.getResources(), indicator);
        mRemoteIndicator.setCallback(this);
        setContentDescription("Cast");
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = mRemoteIndicator.getIntrinsicWidth() * 2;
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = mRemoteIndicator.getIntrinsicWidth();
        int height = mRemoteIndicator.getIntrinsicHeight();
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        mRemoteIndicator.setBounds(left, top, left + width, top + height);
        mRemoteIndicator.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == mRemoteIndicator;
    }
}
