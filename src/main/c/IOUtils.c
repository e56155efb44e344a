/*
 * libIOUtils: the native side of vallelin.xvrclientandroid.io.NativeIOUtils.
 * shortToByte encodes 16-bit PCM as 8-bit mu-law (G.711); shortToDouble scales 16-bit PCM to
 * doubles in [-1.0, 1.0].
 */
#include <jni.h>
#include <stdlib.h>

#define MULAW_BIAS 0x84
#define MULAW_CLIP 32635

static unsigned char toMulaw(int sample) {
    int sign = (sample >> 8) & 0x80;
    int exponent = 7;
    int mask;
    if (sign) {
        sample = -sample;
    }
    if (sample > MULAW_CLIP) {
        sample = MULAW_CLIP;
    }
    sample += MULAW_BIAS;
    for (mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
        exponent--;
    }
    return (unsigned char) ~(sign | (exponent << 4) | ((sample >> (exponent + 3)) & 0x0F));
}

JNIEXPORT jbyteArray JNICALL Java_vallelin_xvrclientandroid_io_NativeIOUtils_shortToByte(JNIEnv *env, jclass type,
        jshortArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyteArray result = (*env)->NewByteArray(env, length);
    jshort *samples;
    jbyte *bytes;
    jsize i;
    (void) type;
    if (result == NULL || length == 0) {
        return result;
    }
    samples = (*env)->GetShortArrayElements(env, data, NULL);
    bytes = (*env)->GetByteArrayElements(env, result, NULL);
    if (samples != NULL && bytes != NULL) {
        for (i = 0; i < length; i++) {
            bytes[i] = (jbyte) toMulaw(samples[i]);
        }
    }
    if (bytes != NULL) {
        (*env)->ReleaseByteArrayElements(env, result, bytes, 0);
    }
    if (samples != NULL) {
        (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    }
    return result;
}

JNIEXPORT jdoubleArray JNICALL Java_vallelin_xvrclientandroid_io_NativeIOUtils_shortToDouble(JNIEnv *env, jclass type,
        jshortArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jdoubleArray result = (*env)->NewDoubleArray(env, length);
    jshort *samples;
    jdouble *values;
    jsize i;
    (void) type;
    if (result == NULL || length == 0) {
        return result;
    }
    samples = (*env)->GetShortArrayElements(env, data, NULL);
    values = (*env)->GetDoubleArrayElements(env, result, NULL);
    if (samples != NULL && values != NULL) {
        for (i = 0; i < length; i++) {
            /* -32768 maps to -1.0 and 32767 to just under 1.0 */
            values[i] = samples[i] / 32768.0;
        }
    }
    if (values != NULL) {
        (*env)->ReleaseDoubleArrayElements(env, result, values, 0);
    }
    if (samples != NULL) {
        (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    }
    return result;
}
