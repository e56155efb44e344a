/*
 * Receives local broadcasts sent by BroadcastSender, turns them back into AdFlow events and passes
 * each event to every registered listener in list order. Each action's extras are read under the
 * keys BroadcastSender writes, and missing int extras read as -1.
 */
package vallelin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import vallelin.sdk.events.AdFlow;
import vallelin.sdk.model.AdAction;

final class BroadcastDispatcher extends BroadcastReceiver implements AdFlow.Listener {
    /**
     * The filter holds only the state and volume actions, so only those two branches of onReceive
     * are reached through it.
     */
    public static IntentFilter createFilter() {
        final IntentFilter filter = new IntentFilter("state_change");
        filter.addAction("vol_change");
        return filter;
    }

    final List<AdFlow.Listener> listeners = new ArrayList<>();

    public BroadcastDispatcher() {

    }

    @Override
    public final void onProgress(int rms, float voiceCommandProgress) {
        for (AdFlow.Listener listener : listeners) listener.onProgress(rms, voiceCommandProgress);
    }

    @Override
    public final void onSpeech(String id, int percentComplete) {
        for (AdFlow.Listener listener : listeners) listener.onSpeech(id, percentComplete);
    }

    @Override
    public final void onAction(AdAction action) {
        for (AdFlow.Listener listener : listeners) listener.onAction(action);
    }

    @Override
    public final void onState(Advertisement2 advertisement, int state) {
        for (AdFlow.Listener listener : listeners) listener.onState(advertisement, state);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Actions other than the four cases below are ignored.
        switch (intent.getAction()) {
            case "vol_change": {
                final int rms = intent.getIntExtra("rmsd", -1);
                // A missing progress value reads as -0.0F.
                final float adjustVol = intent.getFloatExtra("adjustVol", -0.0F);
                onProgress(rms, adjustVol);
                break;
            }
            case "play_progress": {
                final String id = intent.getStringExtra("uri");
                final int percentComplete = intent.getIntExtra("progress", -1);
                onSpeech(id, percentComplete);
                break;
            }
            case "action_caught": {
                onAction((AdAction) intent.getParcelableExtra("adAction"));
                break;
            }
            case "state_change": {
                onState((Advertisement2) intent.getParcelableExtra("ad"), intent.getIntExtra("state", -1));
                break;
            }
        }
    }
}
