package com.quavaren.wallaby;

/**
 * Implemented by an activity that lets a screen (e.g. a dialog) take the back button: while an
 * interceptor is added, back is handed to it instead.
 */
public interface BackButtonInterceptorInterface {
    interface OnBackButtonInterceptedInterface {
        void onBackButtonIntercepted();
    }

    void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);
    void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);
}
