package vallelin.sdk.model;

/**
 * A marker for how long an advertisement is to be run or how much time was available for it.
 */
public enum AdLength {
    TEN_SECOND(10),
    FIFTEEN_SECOND(15),
    TWENTY_SECOND(20),
    THIRTY_SECOND(30),
    SIXTY_SECOND(60);

    public int length;

    AdLength(int length) {
        this.length = length;
    }

    /**
     * Get a specific AdLength marked as a certain number of seconds in this enumeration class.
     *
     * @param secondsOfLength how many seconds to locate the length from
     * @return The matching length, if it exists, or null if no match was found.
     */
    public static AdLength matchLength(int secondsOfLength) {
        for (AdLength length : AdLength.values()) {
            if (secondsOfLength == length.length) {
                return length;
            }
        }

        return null;
    }
}
