/*
 * Provides a media route button that can be tinted, remembering a colour and applying it to a
 * newly created button and to one that already exists. A stored value of 0 means no colour, so 0
 * is never applied at creation.
 */
package com.quavaren.wallaby.cast;

import android.content.Context;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;

public class ColorableMediaRouteActionProvider extends MediaRouteActionProvider {

    private int _color = 0;

    public ColorableMediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        ColorableMediaRouteButton button = new ColorableMediaRouteButton(getContext());
        if (_color != 0) {
            button.setColor(_color);
        }
        return button;
    }

    public ColorableMediaRouteButton getColorableMediaRouteButton() {
        // The cast holds because onCreateMediaRouteButton always builds a
        // ColorableMediaRouteButton.
        return (ColorableMediaRouteButton) getMediaRouteButton();
    }

    public void setColor(int color) {
        _color = color;

        ColorableMediaRouteButton button = getColorableMediaRouteButton();
        if (button != null) {
            button.setColor(color);
        }
    }
}
