package vallelin.sdk.events;

import java.util.Collection;
import java.util.List;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdTracker;
import vallelin.sdk.speech.PhraseMatcher;
import vallelin.sdk.voice.Readiness;
import vallelin.sdk.vr.SpeechResult;

/**
 * This is a FlowStep which will take one or more SpeechResults, the current array of ActionItems,
 * and try to determine if the speech matches any of them.  If it does, it will return that
 * AdAction and set it within the current {@link vallelin.sdk.model.AdTracker}.  If it finds no
 * matching actions it will return null to break that chain of logic.
 */
public final class RecognitionEvent extends FlowStep<SpeechResult[], AdAction> {

    private final Readiness appVisibility;

    private final PhraseMatcher phraseMatcher;

    private final Advertisement2 actionSource;

    private final AdTracker recognitionState;

    public RecognitionEvent(Readiness appVisibility, PhraseMatcher phraseMatcher, Advertisement2 actionSource) {

        this.appVisibility = appVisibility;

        this.phraseMatcher = phraseMatcher;

        this.actionSource = actionSource;

        this.recognitionState = AdTracker.forAdvertisement(actionSource);

    }

    @Override
    final void onEnter() {
        // does nothing
    }

    @Override
    final boolean accept(SpeechResult[] speechResults) {
        return true;
    }

    @Override
    final AdAction produce(SpeechResult[] speechResults) {

        // A null or empty result array yields null, which ends the chain without touching the
        // tracker.
        if (speechResults == null || speechResults.length <= 0) {

            return null;

        }

        // Sentences and confidences are copied into parallel arrays so index i of one always pairs
        // with index i of the other.
        final String[] spoken = new String[speechResults.length];

        final int[] confidence = new int[spoken.length];

        for (int i = 0; i < spoken.length; i++) {

            spoken[i] = speechResults[i].sentence();

        }

        for (int i = 0; i < confidence.length; i++) {

            confidence[i] = speechResults[i].confidence();

        }

        // Actions are tried in list order and the first one that matches wins, so earlier actions
        // take priority when several could match.
        final Collection<AdAction> actionItems = this.actionSource.getActions();

        for (AdAction actionItem : actionItems) {

            final ActionType actionType = actionItem.getActionType();

            boolean match;

            final String phrase = actionType.getPhrase();

            match = false;

            // Both arrays are built from speechResults, so this check always passes here.
            if (phraseMatcher.hasSameLength(spoken, confidence)) {
                // Phrases are only compared when every sentence has a confidence score.

                for (int i = 0; i < spoken.length; i++) {

                    // A sentence at or below the threshold is skipped; with the default threshold
                    // of 50, a confidence of 50 is rejected and 51 accepted.
                    if (!phraseMatcher.isConfident(confidence[i])) {

                        continue;

                    }

                    // The exact phrase test compares the whole sentence, so "buy it now" does not
                    // match the phrase "buy it" here.
                    if (spoken[i].equalsIgnoreCase(phrase)) {

                        match = true;

                        break;

                    }

                }

            }

            // Homophones allow a substring match, so a looser test only runs after the exact
            // phrase test has failed.
            if (!match) {
                // No phrase matched, fall back to checking homophones.

                List<String> homePhrases = actionType.getHomophones();

                match = false;

                // A null homophone list skips this step and leaves match false.
                if (phraseMatcher.hasSameLength(spoken, confidence) && homePhrases != null) {

                    for (int i = 0; i < spoken.length; i++) {

                        for (String possibility : homePhrases) {

                            if (!phraseMatcher.isConfident(confidence[i])) {
                                // if we are not above our threshold skip this one

                                continue;

                            }

                            // Substring matching means "i want to buy it" matches "buy it".
                            if (PhraseMatcher.matches(spoken[i], possibility)) {

                                match = true;

                                break;

                            }

                        }

                        if (match) {

                            break;

                        }

                    }

                }

                // Keywords are the last and loosest test: any single confident word equal to the
                // keyword is enough.
                if (!match) {

                    // No phrase found;  check keywords.

                    final String keyword = actionType.getKeyword();

                    match = false;

                    for (int i = 0; i < spoken.length; i++) {

                        final String[] words = PhraseMatcher.splitWords(spoken[i]);

                        // splitWords on a non-null sentence gives at least one element, so this
                        // branch is reached only for a null sentence.
                        if (words.length == 0) {

                            if (phraseMatcher.isConfident(confidence[i]) && spoken[i].equalsIgnoreCase(keyword)) {

                                match = true;

                                break;

                            }

                            continue;

                        }

                        for (String word : words) {

                            if (phraseMatcher.isConfident(confidence[i]) && word.equalsIgnoreCase(keyword)) {

                                match = true;

                                break;

                            }

                        }

                        if (match) {
                            break;

                        }

                    }

                }

            }

            if (match) {

                // Records whether the app is in the background at the moment of the match.
                final boolean inBackground = appVisibility.isInBackground();

                this.recognitionState.setAction(actionItem, inBackground);

                // The flag is set after setAction so the tracker records the voice path for the
                // action just stored.
                this.recognitionState.voiceActionTaken = true;

                return actionItem;

            }

        }

        // No action matched any sentence, so null ends the chain.
        return null;
    }

    @Override
    final void onExit() {
        // Does nothing
    }

    @Override
    final void onReset() {
        // Does nothing
    }

    @Override
    public final String toString() {
        return "Event Recognition Event";
    }

}
