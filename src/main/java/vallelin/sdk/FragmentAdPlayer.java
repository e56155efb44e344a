package vallelin.sdk;

import android.support.v4.app.FragmentManager;

import vallelin.sdk.model.AdTracker;

/**
 * Plays ads through a hidden host fragment placed in the given container, and remembers volume and
 * listener so they can be applied again whenever the player is rebuilt.
 */
final class FragmentAdPlayer extends BaseAdController {

    // Stored information about the layout the player is located within
    private android.support.v4.app.FragmentManager fragmentManager;
    private int containerId;

    // Keep track of any information 'forwarded' to the Fragment
    private int volume;
    private PlayListener playListener;

    // Hidden fragment used for playing ads
    private vallelin.sdk.AdHostFragment player;

    FragmentAdPlayer(
        AdManager manager,
        FragmentManager fragmentManager,
        int containerId) {
        super(manager);
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        // Full volume until setVolume is called; this percent is re-applied on every reload.
        this.volume = 100;
    }

    FragmentAdPlayer(
        AdManager manager,
        FragmentManager fragmentManager,
        int containerId,
        Advertisement2 advertisement) {
        super(manager, advertisement);

        this.fragmentManager = fragmentManager;
        this.containerId = containerId;

        this.player = manager.showAd(
            advertisement,
            this.fragmentManager,
            this.containerId);

        // At construction the listener field is still null, so a listener only takes effect when
        // set later through setPlayListener.
        this.player.setListener(playListener);

        this.volume = 100;
    }

    @Override
    final void attach(AdManager manager, Advertisement2 advertisement) {

        // Each reload replaces the player, so the stored listener and volume are pushed to the new
        // instance.
        player = manager.showAd(
            advertisement,
            fragmentManager,
            containerId);

        player.setListener(playListener);
        player.setVolume(volume);
    }

    @Override
    final void doStart(Advertisement2 advertisement) {
        player.hidden = false;
        // Show the view fragment belonging to the player before playback starts
        FragmentManager playerFragmentManager = player.getFragmentManager();
        AdFragment viewFragment = AdHostFragment.findAdFragment(playerFragmentManager);
        if (viewFragment != null) {
            playerFragmentManager.beginTransaction().show(viewFragment).commit();
        }
        // The view fragment is shown before playback starts so the ad is visible when audio
        // begins.
        player.controller.start();
    }

    @Override
    final void doRelease() {
        player.hidden = true;
        // Hide the view fragment belonging to the player and release playback
        FragmentManager playerFragmentManager = player.getFragmentManager();
        AdFragment viewFragment = AdHostFragment.findAdFragment(playerFragmentManager);
        if (viewFragment != null) {
            playerFragmentManager.beginTransaction().hide(viewFragment).commit();
        }
        // The media player is released, not paused, so it must be rebuilt through attach
        // before it can play again.
        player.controller.release();
    }

    @Override
    final void doStop() {
        this.player.controller.stop();
    }

    @Override
    final void doPause() {
        this.player.controller.pause();
    }

    @Override
    final void onRequestError(Throwable ex) {
        // The tracker has no advertisement because the download failed before an ad was available;
        // 3006 is the error code reported with it.
        AdTracker errorTracker = AdTracker.forAdvertisement(null);
        errorTracker.setError("Ad Request timed out due to bad network. ", 3006);
        errorTracker.setCancellation(
            "Download error",
            "An error was thrown downloading the ad\n" + ex.getMessage());

        if (playListener != null) {
            playListener.onFinish(null, errorTracker.toResult());
        }
    }

    @Override
    public final boolean isPlaying() {
        // Reports false before any player exists instead of throwing.
        return player != null && player.controller.isPlaying();
    }

    @Override
    public final void setPlayListener(PlayListener playerListener) {
        // The listener is stored even with no player, so a player created later picks it up on
        // attach.
        this.playListener = playerListener;
        if (player != null) {
            player.setListener(this.playListener);
        }
    }

    @Override
    public final void setVolume(int percent) {
        volume = percent;
        if (player != null) {
            player.setVolume(volume);
        }
    }
}
