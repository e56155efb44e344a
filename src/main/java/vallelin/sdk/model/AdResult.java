package vallelin.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import vallelin.sdk.vr.SpeechResult;

/**
 * A container class that displays all relevant data from a completed advertisement. Various
 * flags will be set as to which parts of the process the user was involved with.
 */
public class AdResult implements Parcelable {

    /**
     * The copy is shallow: the SpeechResult elements themselves are shared.
     */
    private static <T> T[] copy(T[] original) {
        return original == null ? null : Arrays.copyOf(original, original.length);
    }

    private final AdAction mAction;
    private final long mActionTimestamp;
    private final String mErrorMessage;
    private final int mErrorCode;
    private final boolean mActionBackgrounded;
    private final boolean mBackgroundedAtStart;
    private final boolean mBackgroundedAtEnd;
    private final boolean mImageDismissed;
    private final boolean mMoreInfoUttered;
    private final boolean mVoiceActionTaken;
    private final boolean mCustomActionRecognized;
    private final CallType mCallType;
    private final SpeechResult[] mActionUtterances;
    private final SpeechResult[] mMoreInfoUtterances;
    private final String mCancellationMethod;
    private final String mCancellationDetails;
    private final float mTouchLocationX;
    private final float mTouchLocationY;
    private final String mEmail;
    private final String mMobilePhone;
    private final String mHomePhone;

    AdResult(AdTracker tracker) {
        mAction = tracker.action;
        mActionTimestamp = tracker.actionTimestamp;
        mActionUtterances = tracker.utterances;
        // Only counts as backgrounded when an action exists, which matches wasActionInBackground.
        mActionBackgrounded = tracker.action != null && tracker.background;
        mBackgroundedAtStart = tracker.backgroundedAtStart;
        mBackgroundedAtEnd = tracker.backgroundedAtEnd;
        mCallType = tracker.callType;
        mErrorMessage = tracker.errorMessage;
        mErrorCode = tracker.errorCode;
        mMoreInfoUtterances = tracker.moreInfoUtterances;
        mMoreInfoUttered = tracker.moreInfoUttered;
        mCancellationMethod = tracker.cancellationMethod;
        mCancellationDetails = tracker.cancellationDetails;
        // Saying "more info" also counts as a voice action.
        mVoiceActionTaken = tracker.moreInfoUttered || tracker.voiceActionTaken;
        mImageDismissed = tracker.imageDismissed;
        mCustomActionRecognized = tracker.customActionRecognized;

        mTouchLocationX = tracker.touchLocationX;
        mTouchLocationY = tracker.touchLocationY;

        UserData data = tracker.userData;
        if (data != null) {
            mEmail = data.email();
            mHomePhone = data.homePhone();
            mMobilePhone = data.mobilePhone();
        } else {
            mEmail = null;
            mHomePhone = null;
            mMobilePhone = null;
        }
    }

    /**
     * Must read fields in the same order writeToParcel writes them. Booleans travel as ints, with
     * 1 meaning true.
     */
    AdResult(Parcel in) {
        mAction = in.readParcelable(AdAction.class.getClassLoader());
        mActionTimestamp = in.readLong();
        mActionUtterances = in.createTypedArray(SpeechResult.CREATOR);
        mActionBackgrounded = in.readInt() == 1;
        mBackgroundedAtStart = in.readInt() == 1;
        mBackgroundedAtEnd = in.readInt() == 1;
        mCallType = in.readParcelable(CallType.class.getClassLoader());
        mErrorMessage = in.readString();
        mErrorCode = in.readInt();
        mMoreInfoUtterances = in.createTypedArray(SpeechResult.CREATOR);
        mMoreInfoUttered = in.readInt() == 1;

        mCancellationMethod = in.readString();
        mCancellationDetails = in.readString();

        mVoiceActionTaken = in.readInt() == 1;
        mImageDismissed = in.readInt() == 1;
        mCustomActionRecognized = in.readInt() == 1;

        mTouchLocationX = in.readFloat();
        mTouchLocationY = in.readFloat();

        mEmail = in.readString();
        mHomePhone = in.readString();
        mMobilePhone = in.readString();
    }

    /**
     * All of the action that the advertisement engine was able to figure out, if anything. An
     * advertisement may, in some cases, have only a {@link ActionType} within the Action. In
     * other cases, the action may merely be empty.
     *
     * @return The action, or null if no known action was found.
     */
    public AdAction getAction() {
        return mAction;
    }

    /**
     * Return the phrase of the action's type, if there is an action. Otherwise returns null.
     *
     * @return The phrase of the action type, or null if there is no action.
     */
    public String getActionPhrase() {
        // Assumes any present action has a non-null type.
        return mAction != null ? mAction.getActionType().getPhrase() : null;
    }

    /**
     * A direct accessor to the {@link ActionType}, which may be extracted from
     * either the {@link AdResult#getAction()} or directly from the {@link AdAction}.
     *
     * @return The ActionType, if available. May return null if there was no activity.
     */
    public ActionType getActionType() {
        return (mAction != null ? mAction.getActionType() : null);
    }

    /**
     * Get the raw speech results that were recorded for the action.
     *
     * @return A copy of the action utterances, or null if none were recorded.
     */
    public SpeechResult[] getActionUtterances() {
        return copy(mActionUtterances);
    }

    /**
     * If this ad action was of the type {@link ActionType#CALL}, should the user call the number
     * given, the call may be an automated or manual state. Or it may not have
     * occurred.
     *
     * @return The call type, or null if none was recorded.
     */
    public CallType getCallType() {
        return mCallType;
    }

    /**
     * Details about how the action was canceled. Can be null if a cancellation was not performed.
     *
     * @return The cancellation details, if any.
     */
    public String getCancellationDetails() {
        return mCancellationDetails;
    }

    /**
     * How the action was canceled. Can be null or empty if a cancellation was not performed.
     *
     * @return The cancellation method, if any.
     */
    public String getCancellationMethod() {
        return mCancellationMethod;
    }

    /**
     * Get any additional custom data associated with a CUSTOM action.
     *
     * @return The custom data, if available.
     */
    public String getCustomActionMetadata() {
        return (mAction != null ? mAction.getCustomData() : null);
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * Code corresponding to an error that occurred during the advertisement campaign.
     *
     * @return The error code, if applicable.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * A human readable message that is suitable for UI display.
     *
     * @return The error message, if an error occurred, or null otherwise.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getHomePhone() {
        return mHomePhone;
    }

    public String getMobilePhone() {
        return mMobilePhone;
    }

    /**
     * Get the raw speech results that were recorded for a more info request.
     *
     * @return A copy of the more info utterances, or null if none were recorded.
     */
    public SpeechResult[] getMoreInfoUtterances() {
        return copy(mMoreInfoUtterances);
    }

    /**
     * The time at which the action was caught.
     */
    public long getTimeActionWasCaught() {
        return mActionTimestamp;
    }

    /**
     * Location where the touch occurred. If this is greater than or equal to 0 then the user touched
     * the ad at least once. Otherwise no touch event occurred.
     *
     * @return X dimension location of the finger, assuming the user touched the ad display.
     *         Negative values should be ignored as they represent no touch.
     */
    public float getTouchLocationX() {
        return mTouchLocationX;
    }

    /**
     * Location where the touch occurred. If this is greater than or equal to 0 then the user touched
     * the ad at least once. Otherwise no touch event occurred.
     *
     * @return Y dimension location of the finger, assuming the user touched the ad display.
     *         Negative values should be ignored as they represent no touch.
     */
    public float getTouchLocationY() {
        return mTouchLocationY;
    }

    /**
     * Indicates that an error occurred: either an error code of zero or more was set, or a
     * non-blank error message is present.
     *
     * @return False if no error occurred, true otherwise.
     */
    public boolean hasError() {
        // A code of 0 or more counts as an error, so a result built with error code 0 reports
        // failure. A message made only of whitespace is ignored.
        return mErrorCode >= 0 || (mErrorMessage != null && !mErrorMessage.trim().isEmpty());
    }

    /**
     * Indicates that the session was canceled, i.e. a cancellation method or cancellation details
     * were recorded.
     *
     * @return True if the session was cancelled, false otherwise. Note that a canceled session
     *         may have a valid action attached.
     */
    public boolean isCanceled() {
        // Whitespace-only values count as absent.
        boolean hasDetails = mCancellationDetails != null && !mCancellationDetails.trim().isEmpty();
        boolean hasMethod = mCancellationMethod != null && !mCancellationMethod.trim().isEmpty();
        return hasDetails || hasMethod;
    }

    /**
     * If true, the user indicated they wanted more information about an ad.
     *
     * @return True if they requested more data about an ad, false otherwise.
     */
    public boolean isMoreInfoUttered() {
        return mMoreInfoUttered;
    }

    /**
     * Shortcut method for {@link #hasError()}, returns true if an error did not happen, false
     * if an error did actually occur.
     *
     * @return False if an error occurred, true otherwise.
     */
    public boolean isSuccess() {
        return !hasError();
    }

    public boolean isTouchClicked() {
        // Both coordinates must be 0 or more; a negative value on either axis means there was no
        // touch.
        return mTouchLocationX >= 0f && mTouchLocationY >= 0f;
    }

    /**
     * True if there is an action and it was marked as running in the background.
     *
     * @return True if an action was in the background, false if it was not.
     */
    public boolean wasActionInBackground() {
        return mAction != null && mActionBackgrounded;
    }

    /**
     * Did the user get to the custom action in the process or not?
     *
     * @return True if the custom action was recognized, false if not.
     */
    public boolean wasCustomActionRecognized() {
        return mCustomActionRecognized;
    }

    /**
     * Whether the ad image was dismissed.
     *
     * @return True if the image was dismissed, false if it wasn't.
     */
    public boolean wasImageDismissed() {
        return mImageDismissed;
    }

    /**
     * Whether the app was in the background at the end of the ad.
     *
     * @return True if it was in the background at the end, false if it was not.
     */
    public boolean wasInBackgroundAtEnd() {
        return mBackgroundedAtEnd;
    }

    /**
     * Whether the app was in the background at the start of the ad.
     *
     * @return True if it was in the background at the start, false if it was not.
     */
    public boolean wasInBackgroundAtStart() {
        return mBackgroundedAtStart;
    }

    /**
     * True if the user uttered a more info request or otherwise took a voice action.
     * @return True if a voice action was taken, false if not.
     */
    public boolean wasVoiceActionTaken() {
        return mMoreInfoUttered || mVoiceActionTaken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAction, flags);
        dest.writeLong(mActionTimestamp);
        dest.writeTypedArray(mActionUtterances, flags);
        dest.writeInt(mActionBackgrounded ? 1 : 0);
        dest.writeInt(mBackgroundedAtStart ? 1 : 0);
        dest.writeInt(mBackgroundedAtEnd ? 1 : 0);
        dest.writeParcelable(mCallType, flags);
        dest.writeString(mErrorMessage);
        dest.writeInt(mErrorCode);
        dest.writeTypedArray(mMoreInfoUtterances, flags);
        dest.writeInt(mMoreInfoUttered ? 1 : 0);

        dest.writeString(mCancellationMethod);
        dest.writeString(mCancellationDetails);

        dest.writeInt(mVoiceActionTaken ? 1 : 0);
        dest.writeInt(mImageDismissed ? 1 : 0);
        dest.writeInt(mCustomActionRecognized ? 1 : 0);

        dest.writeFloat(mTouchLocationX);
        dest.writeFloat(mTouchLocationY);

        dest.writeString(mEmail);
        dest.writeString(mHomePhone);
        dest.writeString(mMobilePhone);
    }

    public static final Creator<AdResult> CREATOR = new Creator<AdResult>() {
        @Override
        public AdResult createFromParcel(Parcel source) {
            return new AdResult(source);
        }

        @Override
        public AdResult[] newArray(int size) {
            return new AdResult[size];
        }
    };

}
