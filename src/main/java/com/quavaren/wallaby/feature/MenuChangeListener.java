package com.quavaren.wallaby.feature;

/**
 * Told when the user picks another feature from the menu.
 */
public interface MenuChangeListener {
    /**
     * Called with the feature that was picked.
     */
    void onMenuChange(Feature feature);
}
