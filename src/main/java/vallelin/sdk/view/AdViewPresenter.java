package vallelin.sdk.view;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.events.AdFlow;
import vallelin.sdk.model.AdAction;

/**
 * Presenter class to map {@link vallelin.sdk.events.AdFlow.Listener} events to the View
 */
public final class AdViewPresenter implements AdFlow.Listener {
  /**
   * Created in the constructor. Callers add it to and remove it from parents through the tasks and
   * closeAdView.
   */
  public final AdView adView;
  public ViewGroup parent;

  /**
   * The relay is attached once. Setting its listener later takes effect without rewiring the view.
   */
  public final ListenerRelay forwarder = new ListenerRelay();

  /**
   * Creates a new AdView, registers the relay as its action listener and hides the microphone overlay
   */
  public AdViewPresenter(Context context) {
    adView = new AdView(context);
    adView.setActionListener(forwarder);

    adView.setMicVisible(false);
  }

  /**
   * Closes the view and nulls the parent
   */
  public final void closeAdView() {
      if (parent != null) {
        // Captured locally because parent is nulled below, before the posted removal runs.
        final ViewGroup parentGroup = parent;
        if (isMainThread()) {
					parentGroup.removeView(adView);
        } else {
          parentGroup.post(new Runnable() {
            @Override
            public void run() {
							parentGroup.removeView(adView);
            }
          });
        }
      }
      // The field is cleared at once, even when the removal is still pending on the main thread.
      parent = null;
    }

  @Override
  public void onAction(AdAction action) {
    // We don't handle actions
  }

  @Override
  public void onProgress(int pos, float micVolume) {
    // The float volume is truncated toward zero.
    adView.setMicrophoneVolume((int) micVolume);
  }

  @Override
  public void onSpeech(String speech, int confidence) {
    // We don't handle speech
  }

  @Override
  public void onState(Advertisement2 ad, int state) {
    // State 6 shows the microphone overlay; any other state hides it.
    switch (state) {
      // Other threads post to the view because view changes must run on the main thread.
      case 6:
        if (isMainThread()) {
          adView.setMicVisible(true);
        } else {
          adView.post(new Runnable() {
            @Override
            public void run() {
              adView.setMicVisible(true);
            }
          });
        }
        break;
      default:
        hideOverlay();
        break;
    }
  }

  /**
   * Hides the view
   */
  public final void hideView() {
    if (isMainThread()) {
      adView.setVisibility(View.GONE);
    } else {
      adView.post(new Runnable() {
        @Override
        public void run() {
          adView.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Shows the view
   */
  public final void showView() {
    if (isMainThread()) {
      adView.setVisibility(View.VISIBLE);
    } else {
      adView.post(new Runnable() {
        @Override
        public void run() {
          adView.setVisibility(View.VISIBLE);
        }
      });
    }
  }

  /**
   * Hides the dim layer and the microphone animation
   */
  public final void hideOverlay() {
    if (isMainThread()) {
      adView.setMicVisible(false);
    } else {
      adView.post(new Runnable() {
        @Override
        public void run() {
          adView.setMicVisible(false);
        }
      });
    }
  }

  /**
   * Determines if on the main thread
   * @return true if on the main thread, false otherwise
   */
  public static boolean isMainThread() {
    // Compares loopers, so it is true only on the UI thread.
    return Looper.getMainLooper() == Looper.myLooper();
  }

  // Class to help with notifying listeners
  public final class ListenerRelay implements AdView.AdViewListener {
    public ViewEventListener listener;

    private ListenerRelay() {
    }

    @Override
    public void onCloseRequested() {
      if (listener != null) {
        listener.onClose();
      }
    }

    @Override
    public void onImageTapped(float x, float y) {
      if (listener != null) {
        listener.onTap(x, y);
      }
    }
  }
}
