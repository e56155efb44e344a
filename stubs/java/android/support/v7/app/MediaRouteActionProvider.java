// Stand-in for the support library's android.support.v7.app.MediaRouteActionProvider
// (mediarouter-v7 is not served): the action provider of a menu item that shows a
// MediaRouteButton, made by onCreateMediaRouteButton (which the app's
// ColorableMediaRouteActionProvider overrides).
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteButton mButton;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        // Unlike the library, no route selector is set on the button.
        mButton = onCreateMediaRouteButton();
        return mButton;
    }

    public MediaRouteButton onCreateMediaRouteButton() {
        return new MediaRouteButton(getContext());
    }

    public MediaRouteButton getMediaRouteButton() {
        return mButton;
    }
}
