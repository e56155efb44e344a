/*
 * Retained fragment that adds an AdFragment to its fragment manager and owns the wrapper where
 * AdManager.showAd installs the ad's view controller. On attach it registers its FinishListener on
 * that wrapper. When the ad finishes, the listener removes the host and the ad fragment in one
 * transaction, then passes the event to the delegate given to setListener. The container, event
 * listener and playback position are kept here so that a view controller installed later can pick
 * them up.
 */
package vallelin.sdk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Advertisement;
import vallelin.sdk.view.ViewEventListener;

/**
 * A retained fragment that hosts the {@link AdFragment} and removes both fragments when the ad finishes.
 * The ad fragment can be looked up with
 * {@code getFragmentManager().findFragmentByTag(AdFragment.class.getCanonicalName())}.
 */
public class AdHostFragment extends Fragment {
    /**
     * When true, onCreate adds the new ad fragment already hidden.
     */
    boolean hidden;
    ViewGroup container;
    ViewEventListener adView;

    final DelegatingAdController controller = new DelegatingAdController();
    /**
     * When non-null, showAd passes it to the new view controller as its display duration.
     */
    Long playbackPosition;

    private final FinishListener listener = new FinishListener();

    /**
     * Returns null when the manager is null or when no fragment carries the canonical class name
     * tag.
     */
    static AdFragment findAdFragment(FragmentManager fm) {
        return fm != null ? (AdFragment) fm.findFragmentByTag(AdFragment.class.getCanonicalName()) : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Calls the superclass directly, because the override below always throws.
        super.setRetainInstance(true); // always retain
        controller.setPlayListener(listener);
    }

    @Override
    public void setRetainInstance(boolean retain){
        throw new IllegalArgumentException("This fragment is always retained.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An existing ad fragment is reused, so a recreated host adds no second copy. A missing or
        // negative containerId (default -1) adds it with no view container, while 0 or more places
        // it in that container.
        AdFragment adFragment = findAdFragment(getFragmentManager());
        if (adFragment == null) {
            int containerId = -1;
            Bundle b = getArguments();
            if (b != null) containerId = b.getInt("containerId", -1);
            adFragment = AdFragment.newInstance();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (containerId >= 0) {
                ft.add(containerId, adFragment, AdFragment.class.getCanonicalName());
            } else {
                ft.add(adFragment, AdFragment.class.getCanonicalName());
            }
            if (hidden) ft.hide(adFragment);
            ft.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when both wrapper levels hold a controller; the casts expect a
        // ViewAdController wrapping a ServiceAdController.
        if (controller.hasController() && ((ViewAdController) controller.controller).controller.hasController()) {
            ((ServiceAdController) ((ViewAdController) controller.controller).controller.controller).player.unregister();
        }
    }

    public static AdHostFragment newInstance(int containerId) {
        Bundle b = new Bundle(1);
        b.putInt("containerId", containerId);
        final AdHostFragment f = new AdHostFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Stored for view controllers that showAd installs later, and passed at once to the current
     * one if present.
     */
    final void setContainer(ViewGroup container) {
        this.container = container;
        ViewAdController controller = (ViewAdController) this.controller.controller;
        if (controller != null) controller.setContainer(container);
    }

    /**
     * Only the delegate changes; FinishListener stays registered, so the fragments are still
     * removed on finish.
     */
    final void setListener(PlayListener listener) {
        this.listener.delegate = listener;
    }

    final void setVolume(int vol) {
        this.controller.setVolume(vol);
    }

    private final class FinishListener extends DelegatingPlayListener {
        @Override
        public final void onFinish(Advertisement ad, AdResult result) {
            // State loss is allowed because a finish can arrive after state was saved. Without a
            // manager the removal is skipped, but the delegate is still notified.
            FragmentManager fm = getFragmentManager();
            if (getFragmentManager() != null) {
                AdFragment adFragment = (AdFragment) fm.findFragmentByTag(AdFragment.class.getCanonicalName());
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(AdHostFragment.this);
                if (adFragment != null) ft.remove(adFragment);
                ft.commitAllowingStateLoss();
            }

            super.onFinish(ad, result);
        }
    }
}
