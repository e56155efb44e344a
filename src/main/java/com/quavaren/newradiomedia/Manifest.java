/*
 * Declares an empty nested permission class inside a final class.
 */
package com.quavaren.newradiomedia;

public final class Manifest {
    public static final class permission {
    }
}
