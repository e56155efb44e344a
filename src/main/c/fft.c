/*
 * libfft: the native side of vallelin.xvrclientandroid.vad.NativeFFT, a discrete Fourier transform
 * computed in place on separate real and imaginary arrays, unscaled in both directions.
 * transform uses the radix-2 algorithm for lengths that are powers of 2 and Bluestein's chirp
 * z-transform for any other length; the convolutions go through the transform. Each call returns
 * 0, or -1 when the arrays differ in length, a radix-2 length is not a power of 2, or memory runs
 * out.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

static int radix2(double *real, double *imag, size_t n) {
    size_t levels = 0, size, i, j, k;
    double *cosTable, *sinTable;
    if (n == 0) {
        return 0;
    }
    for (size = n; size > 1; size >>= 1) {
        if (size & 1) {
            return -1;
        }
        levels++;
    }
    cosTable = malloc((n / 2 + 1) * sizeof(double));
    sinTable = malloc((n / 2 + 1) * sizeof(double));
    if (cosTable == NULL || sinTable == NULL) {
        free(cosTable);
        free(sinTable);
        return -1;
    }
    for (i = 0; i < n / 2; i++) {
        cosTable[i] = cos(2 * M_PI * i / n);
        sinTable[i] = sin(2 * M_PI * i / n);
    }
    /* bit-reversed order */
    for (i = 0; i < n; i++) {
        size_t reversed = 0, x = i;
        for (j = 0; j < levels; j++, x >>= 1) {
            reversed = (reversed << 1) | (x & 1);
        }
        if (reversed > i) {
            double t = real[i]; real[i] = real[reversed]; real[reversed] = t;
            t = imag[i]; imag[i] = imag[reversed]; imag[reversed] = t;
        }
    }
    for (size = 2; size <= n; size *= 2) {
        size_t half = size / 2, step = n / size;
        for (i = 0; i < n; i += size) {
            for (j = i, k = 0; j < i + half; j++, k += step) {
                double tpre = real[j + half] * cosTable[k] + imag[j + half] * sinTable[k];
                double tpim = -real[j + half] * sinTable[k] + imag[j + half] * cosTable[k];
                real[j + half] = real[j] - tpre;
                imag[j + half] = imag[j] - tpim;
                real[j] += tpre;
                imag[j] += tpim;
            }
        }
    }
    free(cosTable);
    free(sinTable);
    return 0;
}

static int transform(double *real, double *imag, size_t n);

static int convolve(const double *xr, const double *xi, const double *yr, const double *yi,
        double *outr, double *outi, size_t n) {
    double *buffer = malloc(4 * n * sizeof(double) + 1);
    double *ar, *ai, *br, *bi;
    size_t i;
    int result = -1;
    if (buffer == NULL) {
        return -1;
    }
    ar = buffer; ai = ar + n; br = ai + n; bi = br + n;
    memcpy(ar, xr, n * sizeof(double));
    memcpy(ai, xi, n * sizeof(double));
    memcpy(br, yr, n * sizeof(double));
    memcpy(bi, yi, n * sizeof(double));
    if (transform(ar, ai, n) == 0 && transform(br, bi, n) == 0) {
        for (i = 0; i < n; i++) {
            double t = ar[i] * br[i] - ai[i] * bi[i];
            ai[i] = ai[i] * br[i] + ar[i] * bi[i];
            ar[i] = t;
        }
        /* inverse transform by swapping the real and imaginary parts */
        if (transform(ai, ar, n) == 0) {
            for (i = 0; i < n; i++) {
                outr[i] = ar[i] / n;
                outi[i] = ai[i] / n;
            }
            result = 0;
        }
    }
    free(buffer);
    return result;
}

static int bluestein(double *real, double *imag, size_t n) {
    size_t m = 1, i;
    double *buffer, *cosTable, *sinTable, *ar, *ai, *br, *bi, *cr, *ci;
    int result;
    if (n == 0) {
        return 0;
    }
    while (m / 2 <= n) {
        if (m > SIZE_MAX / 2) {
            return -1;
        }
        m *= 2;
    }
    buffer = malloc((2 * n + 6 * m) * sizeof(double));
    if (buffer == NULL) {
        return -1;
    }
    cosTable = buffer; sinTable = cosTable + n;
    ar = sinTable + n; ai = ar + m; br = ai + m; bi = br + m; cr = bi + m; ci = cr + m;
    for (i = 0; i < n; i++) {
        /* i * i % (2n), kept exact for large i */
        unsigned long long temp = (unsigned long long) i * i % ((unsigned long long) n * 2);
        double angle = M_PI * temp / n;
        cosTable[i] = cos(angle);
        sinTable[i] = sin(angle);
    }
    memset(ar, 0, 6 * m * sizeof(double));
    for (i = 0; i < n; i++) {
        ar[i] = real[i] * cosTable[i] + imag[i] * sinTable[i];
        ai[i] = -real[i] * sinTable[i] + imag[i] * cosTable[i];
    }
    br[0] = cosTable[0];
    bi[0] = sinTable[0];
    for (i = 1; i < n; i++) {
        br[i] = br[m - i] = cosTable[i];
        bi[i] = bi[m - i] = sinTable[i];
    }
    result = convolve(ar, ai, br, bi, cr, ci, m);
    if (result == 0) {
        for (i = 0; i < n; i++) {
            real[i] = cr[i] * cosTable[i] + ci[i] * sinTable[i];
            imag[i] = -cr[i] * sinTable[i] + ci[i] * cosTable[i];
        }
    }
    free(buffer);
    return result;
}

static int transform(double *real, double *imag, size_t n) {
    if (n == 0) {
        return 0;
    }
    return (n & (n - 1)) == 0 ? radix2(real, imag, n) : bluestein(real, imag, n);
}

typedef int (*Transform)(double *, double *, size_t);

/* Runs f over the two Java arrays, which must have the same length. */
static jint onArrays(JNIEnv *env, jdoubleArray real, jdoubleArray imag, Transform f) {
    jsize n = (*env)->GetArrayLength(env, real);
    jdouble *re, *im;
    int result = -1;
    if (n != (*env)->GetArrayLength(env, imag)) {
        return -1;
    }
    re = (*env)->GetDoubleArrayElements(env, real, NULL);
    im = (*env)->GetDoubleArrayElements(env, imag, NULL);
    if (re != NULL && im != NULL) {
        result = f(re, im, (size_t) n);
    }
    if (im != NULL) {
        (*env)->ReleaseDoubleArrayElements(env, imag, im, result == 0 ? 0 : JNI_ABORT);
    }
    if (re != NULL) {
        (*env)->ReleaseDoubleArrayElements(env, real, re, result == 0 ? 0 : JNI_ABORT);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_vallelin_xvrclientandroid_vad_NativeFFT_transform(JNIEnv *env, jclass type,
        jdoubleArray real, jdoubleArray imag) {
    (void) type;
    return onArrays(env, real, imag, transform);
}

JNIEXPORT jint JNICALL Java_vallelin_xvrclientandroid_vad_NativeFFT_inverseTransform(JNIEnv *env, jclass type,
        jdoubleArray real, jdoubleArray imag) {
    (void) type;
    /* the inverse is the forward transform with the real and imaginary parts swapped */
    return onArrays(env, imag, real, transform);
}

JNIEXPORT jint JNICALL Java_vallelin_xvrclientandroid_vad_NativeFFT_transformRadix2(JNIEnv *env, jclass type,
        jdoubleArray real, jdoubleArray imag) {
    (void) type;
    return onArrays(env, real, imag, radix2);
}

JNIEXPORT jint JNICALL Java_vallelin_xvrclientandroid_vad_NativeFFT_transformBluestein(JNIEnv *env, jclass type,
        jdoubleArray real, jdoubleArray imag) {
    (void) type;
    return onArrays(env, real, imag, bluestein);
}

/* Copies the Java arrays in (all of length n), convolves, and copies the result out. */
static jint convolveArrays(JNIEnv *env, jdoubleArray xr, jdoubleArray xi, jdoubleArray yr, jdoubleArray yi,
        jdoubleArray outr, jdoubleArray outi) {
    jsize n = (*env)->GetArrayLength(env, xr);
    double *buffer;
    int result;
    if ((xi != NULL && (*env)->GetArrayLength(env, xi) != n) || (*env)->GetArrayLength(env, yr) != n
            || (yi != NULL && (*env)->GetArrayLength(env, yi) != n) || (*env)->GetArrayLength(env, outr) != n
            || (outi != NULL && (*env)->GetArrayLength(env, outi) != n)) {
        return -1;
    }
    buffer = calloc(6 * (size_t) n + 1, sizeof(double));
    if (buffer == NULL) {
        return -1;
    }
    (*env)->GetDoubleArrayRegion(env, xr, 0, n, buffer);
    if (xi != NULL) (*env)->GetDoubleArrayRegion(env, xi, 0, n, buffer + n);
    (*env)->GetDoubleArrayRegion(env, yr, 0, n, buffer + 2 * n);
    if (yi != NULL) (*env)->GetDoubleArrayRegion(env, yi, 0, n, buffer + 3 * n);
    result = convolve(buffer, buffer + n, buffer + 2 * n, buffer + 3 * n, buffer + 4 * n, buffer + 5 * n, (size_t) n);
    if (result == 0) {
        (*env)->SetDoubleArrayRegion(env, outr, 0, n, buffer + 4 * n);
        if (outi != NULL) (*env)->SetDoubleArrayRegion(env, outi, 0, n, buffer + 5 * n);
    }
    free(buffer);
    return result;
}

JNIEXPORT jint JNICALL Java_vallelin_xvrclientandroid_vad_NativeFFT_convolveReal(JNIEnv *env, jclass type,
        jdoubleArray x, jdoubleArray y, jdoubleArray out) {
    (void) type;
    return convolveArrays(env, x, NULL, y, NULL, out, NULL);
}

JNIEXPORT jint JNICALL Java_vallelin_xvrclientandroid_vad_NativeFFT_convolveComplex(JNIEnv *env, jclass type,
        jdoubleArray xReal, jdoubleArray xImag, jdoubleArray yReal, jdoubleArray yImag,
        jdoubleArray outReal, jdoubleArray outImag) {
    (void) type;
    return convolveArrays(env, xReal, xImag, yReal, yImag, outReal, outImag);
}
