package vallelin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vallelin.sdk.cache.CacheFactory;
import vallelin.sdk.events.RecognitionEvent;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdTracker;
import vallelin.sdk.rest.models.AdRequestReply;
import vallelin.sdk.rest.models.InitializeReply;
import vallelin.sdk.speech.PhraseMatcher;
import vallelin.sdk.vr.SpeechResult;

/**
 * What the speech server heard picks the ad's action: the whole phrase, else a homophone inside
 * the sentence, else the keyword as a word; only above the confidence threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class PhraseMatchingTest {
    @Test
    public void matchesPhraseThenHomophoneThenKeywordAboveTheThreshold() {
        assertEquals("CALL", heard("Call now", 87));
        assertEquals("GOTO", heard("please go to the site", 80));
        assertEquals("CUSTOM", heard("my keyword", 80));
        assertNull(heard("call now", 50));
    }

    /** The type of the action matched in a call/goto/custom ad, or null. */
    private static String heard(String sentence, int confidence) {
        Application app = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        InitializeReply init = gson.fromJson("{sessionKey:'s',speechConfig:{maxSpeechDuration:6000,confidenceThreshold:50}}", InitializeReply.class);
        // a new ad each time (ads are told apart by name, id, session and request), so a new tracker
        AdRequestReply reply = gson.fromJson("{adName:'ask',adId:'" + sentence + confidence + "',requestKey:'r',actions:[{actionType:'CALL',callPhoneNumber:'5550100'},"
                + "{actionType:'GOTO',gotoUrl:'http://localhost/'},{actionType:'CUSTOM'}]}", AdRequestReply.class);
        Advertisement2 ad = new ReplyAdvertisement(new AdRequest2.AdRequestBuilder().build(),
                new InitReplyConfig("http://localhost/", "api", "app", init), reply, CacheFactory.open(app.getCacheDir()));

        new RecognitionEvent(() -> false, new PhraseMatcher(), ad).submit(new SpeechResult[] {new SpeechResult(sentence, confidence)});
        AdAction action = AdTracker.forAdvertisement(ad).toResult().getAction();
        return action == null ? null : action.getActionType().getName();
    }
}
