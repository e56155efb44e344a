/*
 * Describes how a user responded to one ad, as a data object whose fields map to JSON keys through
 * Gson SerializedName annotations. Instances are made from the nested Builder: its setters, or the
 * bulk ad, adTracker and deviceInfo methods, collect values, and build() hands the builder to the
 * constructor, which copies them across. The constructor fills in the current time when no
 * timestamp was set. It also builds the Diagnostics from a Diagnostics.Builder that adTracker,
 * deviceInfo and diagnostics share. Getters return the stored values, turning an absent Boolean
 * into false.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.CallType;
import vallelin.sdk.model.DeviceInfo;
import vallelin.sdk.vr.SpeechResult;

public class AdResponseCall {
    @SerializedName("errorCode")
    private String mErrorCode;

    @SerializedName("errorMessage")
    private String mErrorMessage;

    @SerializedName("sessionKey")
    private String mSessionKey;

    @SerializedName("requestKey")
    private String mRequestKey;

    /**
     * Boxed so that an unset value stays null; isSuccess() and the other is getters read null as
     * false.
     */
    @SerializedName("success")
    private Boolean mSuccess;

    @SerializedName("actionText")
    private List<String> mActionText;

    @SerializedName("actionType")
    private String mActionType;

    @SerializedName("callType")
    private String mCallType;

    @SerializedName("moreInfoText")
    private List<String> mMoreInfoTexts;

    @SerializedName("moreInfoUttered")
    private Boolean mMoreInfoUttered;

    @SerializedName("deferred")
    private Boolean mDeferred;

    /**
     * Kept as the string produced by ModelConstants.convertTime rather than as a Date;
     * responseTimestamp() converts it back.
     */
    @SerializedName("responseTimestamp")
    private String mResponseTimestamp;

    @SerializedName("bluetoothDeviceName")
    private String mBluetoothDeviceName;

    @SerializedName("cancellationMethod")
    private String mCancelationMethod;

    @SerializedName("cancellationDetails")
    private String mCancelationDetails;

    @SerializedName("canceled")
    private Boolean mIsCanceled;

    @SerializedName("imageDismissed")
    private Boolean mImageDismissed;

    @SerializedName("touchClicked")
    private Boolean mTouchClicked;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("diagnostics")
    private Diagnostics mDiagnostics;

    @SerializedName("callPhoneNumber")
    private String mCallPhoneNumber;

    @SerializedName("adId")
    private String mAdId;

    /**
     * Primitive flags that stay false unless the builder's adTracker call set them; the Builder
     * has no setter for them.
     */
    @SerializedName("backgroundedAtStart")
    private boolean mBackgroundedAtStart;

    @SerializedName("backgroundedAtVoiceRecognition")
    private boolean mBackgroundedAtVoiceRecognition;

    public List<String> actionTexts() { return mActionText; }

    public String actionType() { return mActionType; }

    public String adId() { return mAdId; }

    public boolean backgroundedAtStart() { return mBackgroundedAtStart; }

    public boolean backgroundedAtVoiceRecognition() { return mBackgroundedAtVoiceRecognition; }

    public String bluetoothDeviceName() { return mBluetoothDeviceName; }

    public String callPhoneNumber() { return mCallPhoneNumber; }

    public String callType() { return mCallType; }

    public String cancelationDetails() { return mCancelationDetails; }

    public String cancelationmethod() { return mCancelationMethod; }

    public Diagnostics diagnostics() { return mDiagnostics; }

    public String email() { return mEmail; }

    public String errorCode() { return mErrorCode; }

    public String errorMessage() { return mErrorMessage; }

    /**
     * Null-safe unboxing: an unset flag reads as false, so false and absent cannot be told apart
     * through these getters.
     */
    public boolean isCanceled() { return (mIsCanceled != null && mIsCanceled); }

    public boolean isDeferred() { return (mDeferred != null && mDeferred); }

    public boolean isImageDismissed() { return (mImageDismissed != null && mImageDismissed); }

    public boolean isMoreInfoUttered() { return (mMoreInfoUttered != null && mMoreInfoUttered); }

    public boolean isSuccess() { return (mSuccess != null && mSuccess); }

    public List<String> moreInfoTexts() { return mMoreInfoTexts; }

    public String requestKey() { return mRequestKey; }

    /**
     * Parses the stored string through ModelConstants.convertTimeString on every call rather than
     * keeping a Date.
     */
    public Date responseTimestamp() { return ModelConstants.convertTimeString(mResponseTimestamp); }

    public String sessionKey() { return mSessionKey; }

    public boolean touchClicked() { return (mTouchClicked != null && mTouchClicked); }

    /**
     * Lists are assigned by reference, not copied, so text added to the builder after build() also
     * shows up in the list held by a call built earlier.
     */
    AdResponseCall(AdResponseCall.Builder builder) {
        this.mErrorCode = builder.errorCode;
        this.mErrorMessage = builder.errorMessage;
        this.mSessionKey = builder.sessionKey;
        this.mRequestKey = builder.requestKey;
        this.mSuccess = builder.success;
        this.mActionText = builder.actionText;
        this.mActionType = builder.actionType;
        this.mCallType = builder.callType;
        this.mMoreInfoTexts = builder.moreInfoText;
        this.mMoreInfoUttered = builder.moreInfoUttered;
        this.mDeferred = builder.deferred;
        // Defaults to the time of construction when no timestamp was given, including when
        // responseTimestamp(long) got a negative value and cleared it.
        this.mResponseTimestamp = builder.responseTimestamp != null ? builder.responseTimestamp : ModelConstants.convertTime(new Date());
        this.mBluetoothDeviceName = builder.bluetoothDeviceName;
        this.mCancelationMethod = builder.cancelationMethod;
        this.mCancelationDetails = builder.cancelationDetails;
        this.mIsCanceled = builder.isCanceled;
        this.mImageDismissed = builder.imageDismissed;
        this.mTouchClicked = builder.touchClicked;
        this.mEmail = builder.email;
        // The Diagnostics object is built here, at build() time, so every adTracker or deviceInfo
        // input given to the builder before build() is included.
        this.mDiagnostics = (builder.diagnostics != null) ? builder.diagnostics.build() : null;
        this.mCallPhoneNumber = builder.callPhoneNumber;
        this.mAdId = builder.adId;
        this.mBackgroundedAtStart = builder.backgroundedAtStart;
        // The builder's backgroundedAtVoiceAction flag becomes the field serialized as
        // backgroundedAtVoiceRecognition.
        this.mBackgroundedAtVoiceRecognition = builder.backgroundedAtVoiceAction;
    }

    /**
     * Setters return this for chaining and overwrite the previous value; the exceptions are
     * addActionText, addMoreInfoText and adTracker, which append to the text lists.
     */
    public static class Builder {
        private String errorCode;
        private String errorMessage;
        private String sessionKey;
        private String requestKey;
        private Boolean success;
        private List<String> actionText;
        private String actionType;
        private String callType;
        private List<String> moreInfoText;
        private Boolean moreInfoUttered;
        private Boolean deferred;
        private String responseTimestamp;
        private String bluetoothDeviceName;
        private String cancelationMethod;
        private String cancelationDetails;
        private Boolean isCanceled;
        private Boolean imageDismissed;
        private Boolean touchClicked;
        private String email;
        /**
         * Kept as a builder so that several calls can feed it before the final Diagnostics is
         * built in the AdResponseCall constructor.
         */
        private Diagnostics.Builder diagnostics;
        private String callPhoneNumber;
        private String adId;
        private boolean backgroundedAtStart;
        private boolean backgroundedAtVoiceAction;

        public AdResponseCall.Builder actionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public AdResponseCall.Builder actionType(ActionType actionType) {
            // A null ActionType becomes a null string; otherwise its getName() text is stored.
            String strAction = null;
            if(actionType != null)
                strAction = actionType.getName();

            return actionType(strAction);
        }

        /**
         * Passing null for ad throws.
         */
        public AdResponseCall.Builder ad(Advertisement2 ad) {
            // Copies only the ad id and the request and session keys; the tracking fields set by
            // adTracker are left untouched.
            adId(ad.adId());
            requestKey(ad.getRequestKey());
            sessionKey(ad.getSessionKey());
            return this;
        }

        public AdResponseCall.Builder adId(String adId) {
            this.adId = adId;
            return this;
        }

        public AdResponseCall.Builder adTracker(final AdResult adTracker)
        {
            // A negative code is stored as null: for example, -1 becomes null while 404 becomes
            // the string "404".
            errorCode(adTracker.getErrorCode() >= 0 ? String.valueOf(adTracker.getErrorCode()) : null);
            errorMessage(adTracker.getErrorMessage());
            success(adTracker.isSuccess());

            callType(adTracker.getCallType());
            moreInfoUtter(adTracker.isMoreInfoUttered());
            cancelationDetails(adTracker.getCancellationDetails());
            cancelationMethod(adTracker.getCancellationMethod());
            canceled(adTracker.isCanceled());
            imageDismissed(adTracker.wasImageDismissed());
            touchClicked(adTracker.isTouchClicked());
            actionType(adTracker.getActionType());
            responseTimestamp(adTracker.getTimeActionWasCaught());
            email(adTracker.getEmail());
            // These two flags are set only here, written straight into the builder fields.
            backgroundedAtStart = adTracker.wasInBackgroundAtStart();
            backgroundedAtVoiceAction = adTracker.wasActionInBackground();

            // The mobile number is preferred; the home number is used only when the mobile one is
            // null.
            String phone = adTracker.getMobilePhone();
            if(phone == null)
                phone = adTracker.getHomePhone();

            callPhoneNumber(phone);

            if(adTracker.getActionUtterances() != null) {
                SpeechResult[] actions = adTracker.getActionUtterances();
                int actionSize = actions.length;

                // Appends to any existing list instead of replacing it, so text added earlier with
                // addActionText, or by a previous adTracker call, is kept ahead of these
                // sentences.
                if(actionText == null)
                    actionText = new ArrayList<>(actionSize+2);

                for(int i = 0; i < actionSize; i++)
                    actionText.add(actions[i].sentence());
            }

            moreInfoUtter(adTracker.isMoreInfoUttered());
            // More-info sentences follow the same append rule as the action sentences above.
            if(adTracker.getMoreInfoUtterances() != null) {
                SpeechResult[] infoText = adTracker.getMoreInfoUtterances();
                int infoSize = infoText.length;

                if(moreInfoText == null)
                    moreInfoText = new ArrayList<>(infoSize+2);

                for(int i = 0; i < infoSize; i++)
                    moreInfoText.add(infoText[i].sentence());
            }

            // The diagnostics builder is created lazily and shared with deviceInfo, so calling
            // both, in either order, feeds the same Diagnostics.
            if(diagnostics == null)
                diagnostics = new Diagnostics.Builder();

            diagnostics.adTracker(adTracker);
            return this;
        }

        public AdResponseCall.Builder addActionText(String actionText) {
            // Entries keep call order and are mixed with any sentences that adTracker appends
            // before or after them.
            if (this.actionText == null) {
                this.actionText = new ArrayList<>();
            }

            this.actionText.add(actionText);
            return this;
        }

        public AdResponseCall.Builder addMoreInfoText(String moreInfoText) {
            if (this.moreInfoText == null) {
                this.moreInfoText = new ArrayList<>();
            }

            this.moreInfoText.add(moreInfoText);
            return this;
        }

        public AdResponseCall.Builder bluetoothDeviceName(String bluetoothDeviceName) {
            this.bluetoothDeviceName = bluetoothDeviceName;
            return this;
        }

        public AdResponseCall build() {
            return new AdResponseCall(this);
        }

        public AdResponseCall.Builder callPhoneNumber(String callPhoneNumber){
            this.callPhoneNumber = callPhoneNumber;
            return this;
        }

        public AdResponseCall.Builder callType(String callType) {
            this.callType = callType;
            return this;
        }

        public AdResponseCall.Builder callType(CallType callType) {

            String strCall = null;
            // Uses name() for CallType, unlike the getName() used for ActionType; a null CallType
            // clears the field.
            if(callType != null)
                strCall = callType.name();

            return callType(strCall);
        }

        public AdResponseCall.Builder cancelationDetails(final String details)
        {
            this.cancelationDetails = details;
            return this;
        }

        public AdResponseCall.Builder cancelationMethod(String cancelationMethod) {
            this.cancelationMethod = cancelationMethod;
            return this;
        }

        public AdResponseCall.Builder canceled(Boolean canceled) {
            this.isCanceled = canceled;
            return this;
        }

        public AdResponseCall.Builder deferred(Boolean deferred) {
            this.deferred = deferred;
            return this;
        }

        public AdResponseCall.Builder deviceInfo(DeviceInfo deviceInformation) {
            // Passing null throws. The Bluetooth device name is set only when the A2DP output name
            // equals BluetoothA2DPOutput exactly; otherwise any name set earlier is kept.
            if(deviceInformation.getAudioOutputNameA2dp().equals("BluetoothA2DPOutput")) {
                this.bluetoothDeviceName(deviceInformation.getAudioOutputName());
            }

            if(diagnostics == null)
                diagnostics = new Diagnostics.Builder();

            this.diagnostics.deviceInformation(deviceInformation);
            return this;
        }

        public AdResponseCall.Builder diagnostics(final Diagnostics newDiagnostics)
        {
            // Replaces the shared diagnostics builder with a new one made from newDiagnostics,
            // discarding what earlier adTracker or deviceInfo calls had fed in; call it before
            // them to keep both.
            this.diagnostics = new Diagnostics.Builder(newDiagnostics);
            return this;
        }

        public AdResponseCall.Builder email(final String email)
        {
            this.email = email;
            return this;
        }

        public AdResponseCall.Builder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public AdResponseCall.Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public AdResponseCall.Builder imageDismissed(Boolean imageDissmed) {
            this.imageDismissed = imageDissmed;
            return this;
        }

        public AdResponseCall.Builder moreInfoUtter(Boolean moreInfoUttered) {
            this.moreInfoUttered = moreInfoUttered;
            return this;
        }

        public AdResponseCall.Builder requestKey(String requestKey) {
            this.requestKey = requestKey;
            return this;
        }

        public AdResponseCall.Builder responseTimestamp(long timestamp) {
            // A negative value clears the timestamp, which makes the constructor fall back to the
            // current time; 0 and above are milliseconds since the epoch, so 0 stands for the
            // epoch itself.
            if(timestamp >= 0)
                responseTimestamp(new Date(timestamp));
            else
                this.responseTimestamp = null;

            return this;
        }

        public AdResponseCall.Builder responseTimestamp(Date timestamp) {
            // Formats the Date into a string at once, so changing the Date object afterwards does
            // not affect the builder.
            this.responseTimestamp = (timestamp != null) ? ModelConstants.convertTime(timestamp) : null;
            return this;
        }

        public AdResponseCall.Builder sessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        public AdResponseCall.Builder success(Boolean success) {
            this.success = success;
            return this;
        }

        public AdResponseCall.Builder touchClicked(Boolean touchClicked) {
            this.touchClicked = touchClicked;
            return this;
        }
    }
}
