// Stand-in for the support library's android.support.v7.app.MediaRouteButton (mediarouter-v7 is
// not served): a view showing the Cast route indicator. Its private mRemoteIndicator is the
// drawable that the app's ColorableMediaRouteButton reads by reflection to tint it. A tap goes to
// the click listener, which the stand-in VideoCastManager.addMediaRouterButton sets in place of the
// route dialog.
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private final Drawable mRemoteIndicator;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        GradientDrawable indicator = new GradientDrawable();
        indicator.setShape(GradientDrawable.RECTANGLE);
        indicator.setColor(Color.WHITE);
        indicator.setSize(size, size);
        mRemoteIndicator = indicator;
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
