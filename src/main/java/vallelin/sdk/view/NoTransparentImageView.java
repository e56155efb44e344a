package vallelin.sdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Class that extends the ImageView so that touches are only processed when a drawable exists
 * and the touch lies inside the area where the drawable is drawn.
 */
class NoTransparentImageView extends ImageView {
  private boolean pressedInside;

  public NoTransparentImageView(Context context) {
    super(context);
  }

  public NoTransparentImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NoTransparentImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // If there's no image, there's nothing to do
    if (this.getDrawable() == null) {
      // Returning false with no drawable means the view takes no clicks, so ClickHandler never
      // fires.
      return false;
    }
    // figure out the scale used for the image on the screen
    float[] matrixValues = new float[9];
    this.getImageMatrix().getValues(matrixValues);
    // Index 0 is the x scale and index 4 is the y scale in the 3x3 matrix.
    float scaleX = matrixValues[0];
    float scaleY = matrixValues[4];
    // figure out the bounds of the drawable we're drawing
    Drawable drawable = this.getDrawable();
    int intrinsicWidth = drawable.getIntrinsicWidth();
    int intrinsicHeight = drawable.getIntrinsicHeight();
    // calculate where in the layout it is
    int scaledWidth = Math.round(scaleX * (float) intrinsicWidth);
    int scaledHeight = Math.round(scaleY * (float) intrinsicHeight);
    int halfImageWidth = scaledWidth >> 1;
    int halfImageHeight = scaledHeight >> 1;
    int centerX = this.getWidth() >> 1;
    int centerY = this.getHeight() >> 1;
    int touchX = (int) event.getX();
    int touchY = (int) event.getY();
    boolean inside = false;
    if (touchX > centerX - halfImageWidth && touchX < centerX + halfImageWidth && touchY > centerY - halfImageHeight && touchY < centerY + halfImageHeight) {
      inside = true;
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        pressedInside = inside;
        break;
      case MotionEvent.ACTION_MOVE:
        // Leaving the image cancels the press until the next ACTION_DOWN. The case falls through
        // to default harmlessly.
        if (pressedInside && !inside) {
          // after moving out, ignore other events until new ACTION_DOWN
          pressedInside = false;
        }
      default:
        break;
    }

    // super runs only when the press is still valid, so clicks fire only when the press starts and
    // ends inside the image.
    return pressedInside && inside && super.onTouchEvent(event);
  }
}
