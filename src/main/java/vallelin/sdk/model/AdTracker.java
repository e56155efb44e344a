package vallelin.sdk.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;

import vallelin.sdk.vr.SpeechResult;

/**
 * Tracks what happened during an advertisement and creates an {@link AdResult} from it.
 */
public class AdTracker
{
    /**
     * Keys are weakly held, so a tracker lives only as long as its advertisement is reachable
     * unless released earlier.
     */
    private static WeakHashMap<Advertisement, AdTracker> instances;

    /**
     * The action that we took after the ad had been displayed
     */
    AdAction action = null;

    /**
     * The utterances that we heard (if any) during the voice recognition phase
     */
    public SpeechResult[] utterances = null;

    /**
     * Whether or not the action was taken in the background
     */
    boolean background = false;

    /**
     * The type of call that ocurred (if any)
     */
    CallType callType = null;

    /**
     * Any error message that may have been encountered
     */
    String errorMessage = null;

    /**
     * Any error code that may have been encountered
     */
    int errorCode = -1;

    /**
     * Track if more info state was ever uttered during the ad display.
     */
    public boolean moreInfoUttered = false;

    /**
     * Utterances recorded while listening after more info was uttered
     */
    public SpeechResult[] moreInfoUtterances = null;

    /**
     * How the advertisement was cancelled.
     */
    String cancellationMethod = null;

    /**
     * Details about the cancellation.
     */
    String cancellationDetails = null;

    /**
     * Data about the user.
     */
    public UserData userData = null;

    /**
     * Flag that determines whether or not any voice action was taken at all
     * including cancellation or more info speech detection.
     */
    public boolean voiceActionTaken = false;

    /**
     * Whether or not the image was dismissed
     */
    public boolean imageDismissed = false;

    /**
     * true if a custom action was recognized
     */
    boolean customActionRecognized = false;

    /**
     * The location (if any) of the screen that the click happened
     */
    public float touchLocationX = -1;
    public float touchLocationY = -1;

    /**
     * The time that the action occurred.
     */
    long actionTimestamp = -1;

    /**
     * Whether the app was in the background at the start of the ad.
     */
    public boolean backgroundedAtStart = false;

    /**
     * Whether the app was in the background at the end of the ad.
     */
    public boolean backgroundedAtEnd = false;

    AdTracker()
    {

    }

    /**
     * Returns the same tracker for the same advertisement until it is released or collected; all
     * access to the map is guarded by the class lock.
     */
    public static AdTracker forAdvertisement(Advertisement ad)
    {
        synchronized (AdTracker.class)
        {
            if (instances == null)
                instances = new WeakHashMap<Advertisement, AdTracker>(3);

            AdTracker tracker = instances.get(ad);

            if (tracker == null)
            {
                tracker = new AdTracker();

                instances.put(ad, tracker);
            }
            return tracker;
        }
    }

    public static void release(Advertisement ad)
    {
        synchronized (AdTracker.class)
        {
            if (instances != null)
            {
                instances.remove(ad);
                
                // The map is dropped when empty and recreated on the next lookup.
                if (instances.isEmpty())
                {
                    instances = null;
                }
            }
        }
    }

    /**
     * Returns a result object for this tracker.
     */
    public final AdResult toResult()
    {
        return new AdResult(this);
    }

    public final void setError(String message, int errorCode)
    {
        this.errorMessage = message;
        this.errorCode = errorCode;
    }

    public final void setCancellation(String method, String details)
    {
        this.cancellationMethod = method;
        this.cancellationDetails = details;
    }

    /**
     * The timestamp is taken when the action is recorded, not when it ran; -1 means no action was
     * set.
     */
    public final void setAction(AdAction adAction, boolean background)
    {
        this.action = adAction;
        this.background = background;
        this.actionTimestamp = System.currentTimeMillis();
    }

    @Override
    public String toString()
    {
        return "AdTracker:" + "\n\taction: " + (action != null ? "phrase - " + action.getActionType().getPhrase() + "; type - "
                        + action.getActionType().getName() : "is null.") + "\n\tutterances: " + (utterances != null ? "length - " + utterances.length : " is null")
                        + "\n\tbackground: " + background + "\n\tcall type: " + (callType != null ? callType.name() : " is null.") + "\n\terror message: " + errorMessage
                        + "\n\terror code: " + errorCode + "\n\tmore info uttered: " + moreInfoUttered + "\n\tmore info utterances: " + (moreInfoUtterances != null ? "length - " + moreInfoUtterances.length : " is null")
                        + "\n\tcancellation method: " + cancellationMethod + "\n\tcancellation details: " + cancellationDetails + "\n\tvoice action taken: " + voiceActionTaken
                        + "\n\timage dismissed: " + imageDismissed + "\n\tcustom action recognized: " + customActionRecognized + "\n\ttouch location x: " + touchLocationX + "\n\ttouch location y: " + touchLocationY
                        + "\n\taction timestampe: " + (actionTimestamp < 0 ? actionTimestamp : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(actionTimestamp)));
    }
}
