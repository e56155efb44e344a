/*
 * Base fragment for containers that show feature content in a child fragment stack. It keeps a
 * deque of display types in step with the child FragmentManager's back stack: subclasses push a
 * type when they add content, goBack pops one from each, and clearBackStack empties both.
 */
package com.quavaren.wallaby.feature;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayDeque;

public abstract class FeatureContainerFragment extends Fragment {
    /**
     * The head is the display type of the most recently shown content.
     */
    private ArrayDeque<Feature.DetailDisplayType> _displayDeque = new ArrayDeque<>();

    public abstract void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType);
    public abstract int getContentAreaHeight();

    /**
     * Goes "back" one page.
     * @return True if there was a page to go back to, false otherwise
     */
    public boolean goBack() {
        final FragmentManager fm = getChildFragmentManager();
        final boolean retval;

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            // ArrayDeque.removeFirst throws when empty, so each back-stack entry needs a matching
            // pushDisplayType.
            _displayDeque.removeFirst();
            retval = true;
        } else {
            retval = false;
        }

        return retval;
    }

    public void clearBackStack() {
        final FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            final FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
            // Popping inclusively from the first entry's id removes every entry on the stack in
            // one call.
            fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        _displayDeque.clear();
    }

    protected void pushDisplayType(Feature.DetailDisplayType displayType) {
        _displayDeque.addFirst(displayType);
    }

    protected Feature.DetailDisplayType peekDisplayType() {
        // Returns null when nothing has been pushed.
        return _displayDeque.peekFirst();
    }
}
