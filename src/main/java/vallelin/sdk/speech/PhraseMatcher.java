package vallelin.sdk.speech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vallelin.sdk.model.ActionType;
import vallelin.sdk.rest.models.XVRSpeechConfig;

/**
 * Will perform various methods of string matching from speech.
 */
public final class PhraseMatcher {
    /**
     * Will perform a non case sensitive matching of string A or if that fails will perform a
     * case insensitive substring search for {@code stringBPhrase} inside of {@code stringA}.
     *
     * @param stringAFromSpeech the actual string from the android native speech engine.
     * @param stringBPhrase the phrase and or word to search within for a match.
     * @return true if stringA is a case insensitive exact match for stringBPhrase, or that exact
     * match of stringBPhrase is contained inside stringA.
     */
    public static boolean matches(String stringAFromSpeech, String stringBPhrase) {
        // The phrase is searched inside the speech, not the other way round: "buy it now" matches
        // "buy", but "buy" does not match "buy it". Locale.US keeps lower-casing stable across
        // device locales.
        return stringBPhrase.equalsIgnoreCase(stringAFromSpeech) || stringAFromSpeech.toLowerCase(Locale.US).contains(stringBPhrase.toLowerCase(Locale.US));
    }

    /**
     * A utility method to check if the data from the speech engine was the same amount to the
     * confidence score, if these are not the same then the algorithm can not be confident that the
     * results were good.
     *
     * @param sentences the user's speech turned into words.
     * @param confidence the confidence score of the speech result.
     * @return will return true if these arrays have the same length.
     */
    public static boolean hasSameLength(String[] sentences, int[] confidence) {
        return sentences.length == confidence.length;
    }

    /**
     * Will return the sentence phrase split into words on whitespace.
     *
     * @param sentence one or more words in a sentence.
     * @return the array of separated words in the sentence, or a 0 length array not null if the
     * sentence is null.
     */
    public static String[] splitWords(String sentence) {
        // Splitting on one or more whitespace characters after trim drops empty words, but an
        // empty string still gives one empty word.
        return sentence != null ? sentence.trim().split("\\s+") : new String[0];
    }

    /**
     * A map of phrases (including common speech engine errors) for each action we support.
     */
    private static final Map<String, String[]> phrasesByAction = new HashMap<String, String[]>(6);

    static {

        // Keys are action names, so two types sharing a name would overwrite each other's list.
        phrasesByAction.put(
                ActionType.BUY.getName(),
                new String[] { "buy it", "biet", "bi it", "bi", "buy", "buy now", "byatt", "bye it", "by it", "diet" }
        );

        phrasesByAction.put(
                ActionType.CALL.getName(),
                new String[] {  "call now", "call", "call bell", "call mail", "colo", "caldwell", "ohno", "keonna", "kona", "onna", "ono", "anna"}
        );

        phrasesByAction.put(
                ActionType.EMAIL.getName(),
                new String[] {  "send email", "email", "email me", "e-mail", "e-mail me" }
        );

        phrasesByAction.put(
                ActionType.GOTO.getName(),
                new String[] {  "go to", "coach", "coach inc.", "coaching", "coaches", "go", "gucci", "kojin", "otoo" }
        );

        phrasesByAction.put(
                ActionType.DOWNLOAD.getName(),
                new String[] {  "download app", "download", "app", "sap", "cap", "nap" }
        );

        phrasesByAction.put(
                ActionType.EXPANSION.getName(),
                new String[] {  "tell me more", "tell me", "tell me anymore", "kelly moore", "tell", "more", "info", "more info", "tell more" }
        );

    }

    /**
     * Will return the list of phrases which we accept for the action type, or a empty list
     * for null and unknown types.
     * @param actionType the type of action to get phrases for.
     * @return a possibly empty list, will never return null.
     */
    public static List<String> phrasesFor(ActionType actionType) {

        if (actionType == null) {
            return new ArrayList<String>(0);
        }

        if (phrasesByAction.containsKey(actionType.getName())) {

            // Arrays.asList is fixed-size and backed by the static array, so writing to the list
            // changes the shared table.
            return Arrays.asList(phrasesByAction.get(actionType.getName()));

        } else {

            return new ArrayList<String>(0);

        }

    }

    /**
     * The default amount of confidence that the speech engine needs to give to the matching phrase
     * for us to accept it.
     */
    private static final int DEFAULT_THRESHOLD = 50;

    private final int threshold;


    private PhraseMatcher(int threshold) {
        this.threshold = threshold;
    }

    public PhraseMatcher() {
        this(DEFAULT_THRESHOLD);
    }

    public PhraseMatcher(XVRSpeechConfig speechConfig) {
        this(speechConfig.confidenceThreshold());
    }

    public final boolean isConfident(final int confidence) {
        // The comparison is strict: a confidence equal to the threshold is not confident.
        return confidence > threshold;
    }

}
