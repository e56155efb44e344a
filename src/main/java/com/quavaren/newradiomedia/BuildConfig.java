package com.quavaren.newradiomedia;

public final class BuildConfig {
}
