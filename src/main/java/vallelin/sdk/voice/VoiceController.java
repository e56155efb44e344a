/*
 * Speech recognition control: prepared with an ad and the actions to listen for, reporting to
 * registered recognition listeners, and queried for whether it is listening.
 */
package vallelin.sdk.voice;

import java.util.Collection;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.vr.RecognitionListener;

public interface VoiceController
{
    void stop();

    void prepare(final Advertisement2 ad, final Collection<AdAction> actions);

    void addListener(RecognitionListener listener);

    void removeListener(RecognitionListener listener);

    boolean isListening();
}
