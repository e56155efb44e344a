package vallelin.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.vallelin.xappanimations.LinWaves;
import com.vallelin.xappanimationscommon.MicView;

import vallelin.sdk.R;
import vallelin.sdk.model.SpotImage;

/**
 * This view displays all of the information required by the ad.  That is.  The background image, the microphone, and
 * the close buttons.
 * <p>In order to use this view, just create and add it to your most top level view.</p>
 *
 */
public class AdView extends FrameLayout {
  private Picasso imageLoader;

  private FrameLayout dimView;
  MicView micView;
  ImageButton closeButton;
  ImageView mainImage;

  /**
   * Interface for callbacks from the ad view
   */
  public interface AdViewListener {
    /**
     * This event occurs whenever the ad image has been tapped.
     * @param x X of the last touch release on the image view, or -1 if there was none
     * @param y Y of the last touch release on the image view, or -1 if there was none
     */
    void onImageTapped(float x, float y);

    /**
     * Occurs whenever the user has requested the ad to be closed.
     */
    void onCloseRequested();
  }

  /**
   * One handler serves both views. onTouch records the release point and onClick forwards it, so
   * touch events must reach this handler before the click fires.
   */
  final static class ClickHandler implements OnClickListener,
      OnTouchListener {
    private float lastX = -1.0f;
    private float lastY = -1.0f;

    private AdViewListener listener;

    public ClickHandler(AdViewListener listener) {
      this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
      // Views are told apart by the ids set in initViews. A click on any other id is ignored.
      if (v.getId() == R.id.xapp_main_image_id__) {
        listener.onImageTapped(lastX, lastY);
      }
      // Else the close button was clicked
      else if (v.getId() == R.id.xapp_close_id__) {
        listener.onCloseRequested();
      }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
      switch (motionEvent.getActionMasked()) {
        case MotionEvent.ACTION_UP:
          // The last ACTION_UP position is kept for the next image click. It stays -1 until the
          // first release.
          lastX = motionEvent.getX();
          lastY = motionEvent.getY();
          break;
        default:
          break;
      }

      // Keep processing the on touch event.
      return false;
    }
  }

  /**
   * Constructor needed to be accessed programmatically
   *
   * @param context Context
   */
  public AdView(Context context) {
    super(context);

    initViews(context);
  }

  /**
   * Constructor used when inflating from xml layouts
   *
   * @param context Context
   * @param attrs Attributes of the view
   */
  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initViews(context);
  }

  /**
   * Works just like the other constructors.  This constructor may be used by subclasses to provide
   * different styles.
   * @param context The context of the view.
   * @param attrs The attributes of the view
   * @param defStyleAttr Style for the attributes
   */
  public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    initViews(context);
  }

  /**
   * This is a convenience method used to initialize the views.
   *
   * @param context context
   */
  private void initViews(final Context context) {
    // AdViewPresenter-style lookups and the ClickHandler depend on these fixed ids, so changing
    // them breaks click routing.
    setId(R.id.xapp_controller_root__);

    imageLoader = Picasso.with(context);

    // Perform the layout creation.
    FrameLayout.LayoutParams layoutParams = generateDefaultLayoutParams();
    layoutParams.gravity = Gravity.CENTER;
    layoutParams.width = LayoutParams.MATCH_PARENT;
    layoutParams.height = LayoutParams.MATCH_PARENT;

    // Create the main image view
    mainImage = new NoTransparentImageView(context);
    mainImage.setId(R.id.xapp_main_image_id__);
    mainImage.setLayoutParams(layoutParams);

    layoutParams = generateDefaultLayoutParams();
    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    layoutParams.width = LayoutParams.WRAP_CONTENT;
    // This height is a fixed 250 pixels and is not converted from dp. setAnimation uses the same
    // value.
    layoutParams.height = 250;

    final LinWaves animation = new LinWaves(context);
    animation.setLayoutParams(layoutParams);
    animation.setStyle(1);
    animation.setGradientColorRes(new int[] {R.color.xappBlue, R.color.xappPurple});

    micView = animation;
    micView.setId(R.id.xapp_mic_image_id__);

    // 48dp converted to pixels, for example 96px at density 2.0. It is used for both the button
    // size and the image resize.
    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
    layoutParams = generateDefaultLayoutParams();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // END respects right-to-left layouts and only exists from API 14. Older versions fall back
      // to RIGHT.
      layoutParams.gravity = Gravity.TOP | Gravity.END;
    }
    else {
      layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
    }
    layoutParams.width = size;
    layoutParams.height = size;

    closeButton = new ImageButton(context);
    closeButton.setId(R.id.xapp_close_id__);
    closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    closeButton.setLayoutParams(layoutParams);
    closeButton.setBackgroundColor(Color.TRANSPARENT);

    layoutParams = generateDefaultLayoutParams();
    layoutParams.width = LayoutParams.MATCH_PARENT;
    layoutParams.height = LayoutParams.MATCH_PARENT;

    dimView = new FrameLayout(context);
    // The dim layer is a semi-transparent black that sits over the image and under the mic.
    dimView.setBackgroundColor(0xAA000000);
    dimView.setVisibility(INVISIBLE);

    // The add order sets the z-order: image, then close button, then dim layer, then mic on top.
    // The dim layer therefore also covers the close button.
    addView(mainImage);
    addView(closeButton);
    addView(dimView);
    addView(micView);

    closeButton.setVisibility(GONE);

    final int finalSize = size;

    // Posted so the load runs after the view is attached. finalSize is captured for the inner
    // class.
    post(new Runnable() {
      @Override
      public void run() {
        imageLoader.load("http://static.adserver.example/images/ads_close.png")
            .resize(finalSize, finalSize).centerInside()
            .into(closeButton);
      }
    });
  }

  /**
   * After the given delay, set the close button visible.
   *
   * @param delayMillis To delay the close button
   */
  public final void showCloseButtonAfter(final long delayMillis) {
    // The button is hidden first, so a negative delay leaves it hidden for good, which disables
    // close.
    closeButton.setVisibility(View.GONE);
    // Disable close request.
    if (delayMillis < 0) {
      return;
    }
    // A call made before an earlier delay elapses does not cancel the earlier runnable.
    postDelayed(new Runnable() {
      @Override
      public final void run() {
        closeButton.setVisibility(View.VISIBLE);
      }
    }, delayMillis);
  }


  /**
   * The dim layer and mic always switch together. INVISIBLE keeps their layout space.
   */
  public final void setMicVisible(boolean visible) {
    dimView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    micView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Sets the action listener for when actions occur on the ad view
   * @param listener AdViewListener to be notified
   */
  public final void setActionListener(final AdViewListener listener) {
    // A null listener detaches all handlers, so taps are no longer forwarded.
    if (listener != null) {
      ClickHandler clickHandler = new ClickHandler(listener);
      mainImage.setOnClickListener(clickHandler);
      mainImage.setOnTouchListener(clickHandler);
      closeButton.setOnClickListener(clickHandler);
    }
    else {
      mainImage.setOnClickListener(null);
      mainImage.setOnTouchListener(null);
      closeButton.setOnClickListener(null);
    }
  }

  /**
   * Set's the animation to be used in the animation container.  Note that the animation may not be null
   * @param anim Animation replacing the current microphone view
   */
  public final void setAnimation(final MicView anim) {
    if (anim == null) {
      throw new IllegalArgumentException("Animation can not be null.");
    }

    // Uses the same bottom-centre layout and 250-pixel height as the default animation.
    FrameLayout.LayoutParams layoutParams = generateDefaultLayoutParams();
    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    layoutParams.width = LayoutParams.WRAP_CONTENT;
    layoutParams.height = 250;

    anim.setLayoutParams(layoutParams);

    // The old view's visibility is carried over to the new one. Added last, the new view is on top
    // of every other child.
    final int visibility = micView.getVisibility();
    removeView(micView);

    micView = anim;

    addView(micView);

    micView.setVisibility(visibility);
  }

  /**
   * Set the image to be displayed from a spot image model.
   * @param spotImage Image to display.
   */
  public final void setMainImage(final SpotImage spotImage) {
    // A null image clears the current drawable.
    if (spotImage != null) {
      imageLoader.load(spotImage.location()).into(mainImage);
    } else {
      mainImage.setImageDrawable(null);
    }
  }

  /**
   * Set the microphone volume.
   *
   */
  public final void setMicrophoneVolume(final int volume) {
    this.micView.setVolume(volume);
  }
}
