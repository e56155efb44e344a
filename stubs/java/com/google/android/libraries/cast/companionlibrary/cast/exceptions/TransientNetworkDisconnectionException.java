// Stand-in for the Cast Companion Library's
// com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException
// (the library is not served): declared by the stand-in VideoCastManager's media calls, as the
// library declares it; the stand-in receiver's connection does not drop on its own.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
