package com.talvetix.app;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListFragment that shows the screen's own layout. The layout holds a ListView with the id
 * {@code @android:id/list}, and may hold a progress view with the id {@code @android:id/progress}
 * (shown while the list is hidden) and a TextView with the id {@code @android:id/empty} (shown
 * when the list is empty).
 * <p>
 * The support ListFragment's setListShown and setEmptyText work only on its own layout, so they
 * are done here on the views above. setEmptyText may be called while the fragment has no view
 * (a subclass whose onCreateView returns null); the text is then kept for a later view.
 */
public class ListWithProgressFragment extends ListFragment {
    private final int _layoutResId;
    private CharSequence _emptyText;

    /**
     * Fragments are recreated through a no-argument constructor, so a subclass needs one that
     * passes its layout here.
     */
    public ListWithProgressFragment(int layoutResId) {
        _layoutResId = layoutResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(_layoutResId, container, false);
        View progress = view.findViewById(android.R.id.progress);
        if (progress != null) {
            // The progress view starts hidden, so the list shows until setListShown(false) is
            // called.
            progress.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (_emptyText != null) {
            // Applies text set before this view existed, or on an earlier view, now that the empty
            // view can be found.
            setEmptyText(_emptyText);
        }
    }

    @Override
    public void setEmptyText(CharSequence text) {
        // Kept even without a view, for onViewCreated to apply later.
        _emptyText = text;
        View root = getView();
        if (root != null) {
            View empty = root.findViewById(android.R.id.empty);
            // Only a TextView takes the text; an empty view of another kind, or none, is left
            // alone.
            if (empty instanceof TextView) {
                ((TextView) empty).setText(text);
            }
        }
    }

    @Override
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Shows the list (or its empty view) or, in its place, the progress view.
     */
    private void setListShown(boolean shown, boolean animate) {
        View root = getView();
        if (root == null) {
            return;
        }
        // ListFragment's getListView throws if the layout has no ListView with the id
        // android:id/list.
        ListView list = getListView();
        View progress = root.findViewById(android.R.id.progress);
        View empty = root.findViewById(android.R.id.empty);
        if (shown) {
            if (progress != null) {
                showView(progress, false, animate);
            }
            list.setVisibility(View.VISIBLE);
            if (animate) {
                list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            // The list shows its empty view again, when the adapter is empty.
            list.setEmptyView(empty);
        } else {
            // Detached first, else the list would make the empty view visible again on a data
            // change while the progress view is up.
            list.setEmptyView(null);
            showView(list, false, animate);
            if (empty != null) {
                empty.setVisibility(View.GONE);
            }
            if (progress != null) {
                showView(progress, true, animate);
            }
        }
    }

    private void showView(View view, boolean shown, boolean animate) {
        // Animates only a real change of visibility, so a repeated call does not fade a view
        // already in that state.
        if (animate && (view.getVisibility() == View.VISIBLE) != shown) {
            view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    shown ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
