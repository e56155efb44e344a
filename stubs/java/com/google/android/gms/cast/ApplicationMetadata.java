// Stand-in for Google Play services' com.google.android.gms.cast.ApplicationMetadata (play-services
// cast before AndroidX is not served): what the stand-in Cast receiver hands to
// VideoCastConsumer.onApplicationConnected. The app reads nothing from it.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
}
