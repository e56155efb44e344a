// Stand-in for the Cast Companion Library's
// com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException (the
// library is not served): thrown by the stand-in VideoCastManager when asked about the receiver's
// media while no receiver is connected.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

    public NoConnectionException() {
    }
}
