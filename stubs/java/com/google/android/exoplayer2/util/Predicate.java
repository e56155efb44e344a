// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.util.Predicate: the type of the
// content-type check an HTTP data source may be given (IcyHttpDataSource's is always null).
package com.google.android.exoplayer2.util;

public interface Predicate<T> {

    boolean evaluate(T input);
}
