/*
 * WebView that keeps pinch zooming but hides the on-screen zoom buttons. Each constructor turns on
 * built-in zoom and then hides the buttons: through the settings on HONEYCOMB and later, or
 * through a controller fetched by reflection on older releases. Where that controller was fetched,
 * every touch hides it again.
 */
package com.quavaren.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Method;

public class NoZoomControlWebView extends WebView {
    /**
     * Set only by the reflection path on releases before HONEYCOMB; null otherwise.
     */
    private ZoomButtonsController _zoomController;
    
    public NoZoomControlWebView(Context context) {
        super(context);
        disableControls();
    }
    
    public NoZoomControlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableControls();
    }
    
    public NoZoomControlWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableControls();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The hide runs after the superclass has handled the event. The event is always reported
        // as consumed, whatever the superclass returned.
        super.onTouchEvent(ev);
        if (_zoomController != null) {
            _zoomController.setVisible(false); 
        }
        return true;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void disableControls() {
        // Disable Zoom Controls.
        if (!isInEditMode()) {
            // Built-in zoom must be on for pinch zooming; only its display controls are turned
            // off.
            getSettings().setBuiltInZoomControls(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getSettings().setDisplayZoomControls(false);
            } else { // Halt zoom controls from ever appearing.
                try {
                    // getMethod finds only public methods. Any failure is caught and logged, and
                    // the view still works with the controls left as they were.
                    final Method method = getClass().getMethod("getZoomButtonsController");
                    _zoomController = (ZoomButtonsController) method.invoke(this);
                    _zoomController.getContainer().setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(NoZoomControlWebView.class.getSimpleName(), "Exception getting zoom controller: " + e.getMessage(), e);
                }
            }
        }
    }
}
