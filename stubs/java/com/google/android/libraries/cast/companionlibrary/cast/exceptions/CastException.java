// Stand-in for the Cast Companion Library's
// com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException (the library is
// not served): declared by the stand-in VideoCastManager's play, pause and stop, as the library
// declares it; the stand-in receiver never fails them.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {
}
