/*
 * Builds the report sent back about how a user answered one of a strategy's creatives. The Builder
 * takes the strategy and creative ids, an optional device, and a status given as one of the
 * STATUS_ constants, which status() turns into the text the server receives. build() copies these
 * values into a StrategyReport whose fields Gson writes under the names shown.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

public class StrategyReport {

    public static class Builder {

        private int mCreativeId;

        private StrategyDevice mDevice;

        private int mStrategyId;

        private String mStatus;

        public Builder(final int strategyId, final int creativeId) {
            mStrategyId = strategyId;
            mCreativeId = creativeId;
        }

        public Builder(final Strategy strategy, final Creative creative) {
            // Both arguments must be non-null; strategy.id() gives -1 when the strategy had no id.
            this(strategy.id(), creative.id());
        }

        public StrategyReport build() {
            return new StrategyReport(this);
        }

        public Builder device(final StrategyDevice device) {
            mDevice = device;
            return this;
        }

        public Builder status(final int status) {
            // Example: STATUS_DECLINE, value 3, is stored as "denied". Any value outside 1 to 4
            // throws IllegalArgumentException and leaves the earlier status unchanged. If status()
            // is never called, the status stays null.
            switch (status) {
                case STATUS_DEFERRED:
                    mStatus = "deferred";
                    break;

                case STATUS_ACCEPT:
                    mStatus = "accepted";
                    break;

                case STATUS_DECLINE:
                    mStatus = "denied";
                    break;

                case STATUS_UNFULFILLED:
                    mStatus = "unfulfilled";
                    break;

                default:
                    throw new IllegalArgumentException("Status " + status + " must be one of the 'STATUS_' constants.");
            }
            return this;
        }
    }

    public static final int STATUS_DEFERRED = 1;

    public static final int STATUS_ACCEPT = 2;

    public static final int STATUS_DECLINE = 3;

    public static final int STATUS_UNFULFILLED = 4;

    @SerializedName("strategyId")
    private int mStrategyId;

    @SerializedName("creativeId")
    private int mCreativeId;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("device")
    private StrategyDevice mDevice;

    StrategyReport(final Builder builder) {
        mStrategyId = builder.mStrategyId;
        mCreativeId = builder.mCreativeId;
        mStatus = builder.mStatus;
        mDevice = builder.mDevice;
    }

    public int creativeId() {
        return mCreativeId;
    }

    public StrategyDevice device() {
        return mDevice;
    }

    public String status() {
        return mStatus;
    }

    public int strategyId() {
        return mStrategyId;
    }
}
