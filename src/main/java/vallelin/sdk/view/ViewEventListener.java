package vallelin.sdk.view;

/**
 * Delegate class to notify clients of View events.
 *
 */
public interface ViewEventListener {
  /**
   * Called when the user requested that the ad be hidden.
   * @return True if event was eaten, false if the event was ignored.
   */
	boolean onClose();

  /**
   * Called when the user taps on the image.
   * @param x X value of the tap on the image view.
   * @param y Y value of the tap on the image view.
   * @return True if event was eaten, false if event was ignored.
   */
	boolean onTap(float x, float y);
}
