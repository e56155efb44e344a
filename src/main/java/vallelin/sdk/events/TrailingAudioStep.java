/*
 * Plays the cue for the recognition outcome, then the action's trailing audio, and finishes with
 * the action or null. accept picks the failure cue for a null or FAIL action and the success cue
 * otherwise, registers as the player's listener and starts playback. When a clip completes or
 * fails, the trailing audio is played next if the action has some and it was not the clip just
 * played; otherwise the step finishes. onReset stops playback, unregisters and sets
 * trailingPlaying, so later completion or error callbacks do nothing.
 */
package vallelin.sdk.events;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.SpotAudio;

final class TrailingAudioStep extends FlowStep<Object, AdAction> implements PlaybackController.PlaybackListener
{
    private final Advertisement2 ad;

    /**
     * Shared flow player, captured when the step is built.
     */
    private final PlaybackController player;

    /**
     * Set true only by onReset and cleared by accept; while true, completion and error callbacks
     * are ignored.
     */
    private boolean trailingPlaying;

    /**
     * False for a null or FAIL action, so produce returns null for those.
     */
    private boolean hasAction;

    private AdAction currentAction;

    public TrailingAudioStep(Advertisement2 ad, PlaybackController player)
    {
        super();
        this.ad = ad;
        this.player = player;
        this.hasAction = false;
    }

    @Override
    final void onEnter()
    {
        // Called from start when the flow resumes, restarting playback on the shared player.
        player.play();
    }

    @Override
    public final void onStart(String path)
    {
        // NO - OP
    }

    @Override
    public final void onProgress(String path, int status)
    {
        // NO - OP
    }

    @Override
    final AdAction produce(Object param)
    {
        final AdAction result;

        if(hasAction)
        {
            result = currentAction;
        }

        else
        {
            result = null;
        }

        return result;
    }

    @Override
    final void onExit()
    {
        // Pauses only when playing, so a suspend that lands between clips leaves the player as it
        // is.
        if(player.isPlaying())
        {
            player.pause();
        }

    }

    @Override
    public final void onComplete(String path)
    {
        // Example: the success cue completes and the action's trailing URL T differs from the cue
        // path, so T is played; when T completes the path equals T and the step finishes. With no
        // cue, accept passes null here, so trailing audio still plays.
        if(!trailingPlaying && currentAction != null && currentAction.hasTrailingAudio() &&
                !currentAction.getTrailingAudioUrl().equals(path))
        {
            player.setDataSource(currentAction.getTrailingAudioUrl());
            player.play();
        }

        else if(!trailingPlaying)
        {
            finish();
        }
    }

    @Override
    final boolean accept(Object param)
    {
        final AdAction action = (AdAction)param;
        currentAction = action;
        trailingPlaying = false;
        // Registered on every accept and removed only in onReset.
        player.addListener(this);
        SpotAudio audio = null;

        if(action == null || action.isActionType(ActionType.FAIL))
        {
            audio = ad.getRecognitionFailureCueAudio();
            hasAction = false;

        }

        else
        {
            audio = ad.getRecognitionSuccessCueAudio();
            hasAction = true;
        }

        // With no cue audio for the outcome, go straight on as if the cue had completed.
        if(audio != null)
        {
            player.setSource(audio.location());
            player.play();
        }

        else
        {
            onComplete(null);
        }
        // Always false: the step calls finish itself, from a playback callback or, with no cue,
        // from the onComplete(null) call above.
        return false;
    }

    @Override
    final void onReset()
    {
        if(player.isPlaying())
        {
            trailingPlaying = true;
            player.stop();
        }

        player.removeListener(this);
    }

    @Override
    public final void onError(String path)
    {
        // Errors follow the same rule as completion, so a failed cue still leads to the trailing
        // audio and a failed trailing clip ends the step.
        if(!trailingPlaying && currentAction != null && currentAction.hasTrailingAudio() &&
           !currentAction.getTrailingAudioUrl().equals(path))
        {
            player.setDataSource(currentAction.getTrailingAudioUrl());
            player.play();
        }

        else if(!trailingPlaying)
        {
            finish();
        }
    }
}
