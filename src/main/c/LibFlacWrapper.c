/*
 * libLibFlacWrapper: the native side of vallelin.xvrclientandroid.FLACStreamEncoder, over libFLAC's
 * stream encoder.
 *
 * init(sampleRate, channels, bitsPerSample, minBlockSize, maxBlockSize, compression) sets up a FLAC
 * stream with a fixed block size of maxBlockSize samples (minBlockSize may not exceed it) and the
 * compression level given as a string, "0" to "8" (anything else gives libFLAC's default, 5).
 * The stream header made by init is held back and passed on ahead of the first block, because the
 * caller's network may not be connected until recording starts. compressChunk encodes 16-bit
 * samples, interleaved when there are several channels; finishIt flushes the last block. Every
 * piece of the encoded stream goes to the object's handleCompressedAudio(byte[]) on the thread that
 * called compressChunk or finishIt. After finishIt, the next compressChunk starts a new stream with
 * the same settings.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include <FLAC/stream_encoder.h>

typedef struct Encoder {
    jweak owner;
    FLAC__StreamEncoder *flac;
    int channels, bitsPerSample, sampleRate, blockSize, level;
    int running;
    /* set while compressChunk or finishIt runs; NULL during init, so the header is held back */
    JNIEnv *env;
    jobject self;
    unsigned char *pending;
    size_t pendingSize;
    struct Encoder *next;
} Encoder;

static Encoder *encoders;
static pthread_mutex_t encodersLock = PTHREAD_MUTEX_INITIALIZER;

static void throwNew(JNIEnv *env, const char *className, const char *message) {
    jclass type = (*env)->FindClass(env, className);
    if (type != NULL) {
        (*env)->ThrowNew(env, type, message);
    }
}

static void freeEncoder(JNIEnv *env, Encoder *e) {
    if (e->flac != NULL) {
        FLAC__stream_encoder_delete(e->flac);
    }
    (*env)->DeleteWeakGlobalRef(env, e->owner);
    free(e->pending);
    free(e);
}

/* The encoder of this Java object; with create, made when missing. Entries of collected objects are dropped. */
static Encoder *encoderOf(JNIEnv *env, jobject thiz, int create) {
    Encoder *found = NULL;
    Encoder **link;
    pthread_mutex_lock(&encodersLock);
    link = &encoders;
    while (*link != NULL) {
        Encoder *e = *link;
        if ((*env)->IsSameObject(env, e->owner, NULL)) {
            *link = e->next;
            freeEncoder(env, e);
            continue;
        }
        if ((*env)->IsSameObject(env, e->owner, thiz)) {
            found = e;
        }
        link = &e->next;
    }
    if (found == NULL && create) {
        found = calloc(1, sizeof(Encoder));
        if (found != NULL) {
            found->owner = (*env)->NewWeakGlobalRef(env, thiz);
            found->next = encoders;
            encoders = found;
        }
    }
    pthread_mutex_unlock(&encodersLock);
    return found;
}

static int deliver(Encoder *e, const unsigned char *bytes, size_t size) {
    JNIEnv *env = e->env;
    jclass type;
    jmethodID handler;
    jbyteArray array = (*env)->NewByteArray(env, (jsize) size);
    if (array == NULL) {
        return 0;
    }
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, (const jbyte *) bytes);
    type = (*env)->GetObjectClass(env, e->self);
    handler = (*env)->GetMethodID(env, type, "handleCompressedAudio", "([B)V");
    if (handler != NULL) {
        (*env)->CallVoidMethod(env, e->self, handler, array);
    }
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, type);
    return !(*env)->ExceptionCheck(env);
}

static FLAC__StreamEncoderWriteStatus onWrite(const FLAC__StreamEncoder *flac, const FLAC__byte buffer[],
        size_t bytes, uint32_t samples, uint32_t currentFrame, void *clientData) {
    Encoder *e = clientData;
    (void) flac; (void) samples; (void) currentFrame;
    if (e->env == NULL) {
        unsigned char *grown = realloc(e->pending, e->pendingSize + bytes);
        if (grown == NULL) {
            return FLAC__STREAM_ENCODER_WRITE_STATUS_FATAL_ERROR;
        }
        memcpy(grown + e->pendingSize, buffer, bytes);
        e->pending = grown;
        e->pendingSize += bytes;
        return FLAC__STREAM_ENCODER_WRITE_STATUS_OK;
    }
    if (e->pendingSize > 0) {
        int ok = deliver(e, e->pending, e->pendingSize);
        free(e->pending);
        e->pending = NULL;
        e->pendingSize = 0;
        if (!ok) {
            return FLAC__STREAM_ENCODER_WRITE_STATUS_FATAL_ERROR;
        }
    }
    return deliver(e, buffer, bytes) ? FLAC__STREAM_ENCODER_WRITE_STATUS_OK : FLAC__STREAM_ENCODER_WRITE_STATUS_FATAL_ERROR;
}

/* Starts a stream with the encoder's settings; returns a message on failure. */
static const char *startStream(Encoder *e) {
    FLAC__StreamEncoderInitStatus status;
    free(e->pending);
    e->pending = NULL;
    e->pendingSize = 0;
    if (e->flac == NULL && (e->flac = FLAC__stream_encoder_new()) == NULL) {
        return "Out of memory for the FLAC encoder.";
    }
    FLAC__stream_encoder_set_verify(e->flac, false);
    FLAC__stream_encoder_set_channels(e->flac, (uint32_t) e->channels);
    FLAC__stream_encoder_set_bits_per_sample(e->flac, (uint32_t) e->bitsPerSample);
    FLAC__stream_encoder_set_sample_rate(e->flac, (uint32_t) e->sampleRate);
    FLAC__stream_encoder_set_compression_level(e->flac, (uint32_t) e->level);
    /* set after the level, which sets a block size of its own; blocks above 4608 leave the subset */
    FLAC__stream_encoder_set_streamable_subset(e->flac, false);
    FLAC__stream_encoder_set_blocksize(e->flac, (uint32_t) e->blockSize);
    status = FLAC__stream_encoder_init_stream(e->flac, onWrite, NULL, NULL, NULL, e);
    if (status != FLAC__STREAM_ENCODER_INIT_STATUS_OK) {
        return status == FLAC__STREAM_ENCODER_INIT_STATUS_ENCODER_ERROR
                ? FLAC__StreamEncoderStateString[FLAC__stream_encoder_get_state(e->flac)]
                : FLAC__StreamEncoderInitStatusString[status];
    }
    e->running = 1;
    return NULL;
}

static void stopStream(Encoder *e) {
    if (e->running) {
        FLAC__stream_encoder_finish(e->flac);
        e->running = 0;
    }
}

JNIEXPORT void JNICALL Java_vallelin_xvrclientandroid_FLACStreamEncoder_init(JNIEnv *env, jobject thiz,
        jint sampleRate, jint channels, jint bitsPerSample, jint minBlockSize, jint maxBlockSize, jstring compression) {
    const char *error;
    Encoder *e = encoderOf(env, thiz, 1);
    if (e == NULL) {
        throwNew(env, "java/lang/OutOfMemoryError", "FLAC encoder");
        return;
    }
    if (minBlockSize > maxBlockSize) {
        throwNew(env, "java/lang/IllegalArgumentException", "FLAC minimum block size is above the maximum.");
        return;
    }
    e->env = NULL;
    stopStream(e);
    e->sampleRate = sampleRate;
    e->channels = channels;
    e->bitsPerSample = bitsPerSample;
    e->blockSize = maxBlockSize;
    e->level = 5;
    if (compression != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, compression, NULL);
        if (text != NULL) {
            if (text[0] >= '0' && text[0] <= '8' && text[1] == '\0') {
                e->level = text[0] - '0';
            }
            (*env)->ReleaseStringUTFChars(env, compression, text);
        }
    }
    error = startStream(e);
    if (error != NULL) {
        throwNew(env, "java/lang/IllegalArgumentException", error);
    }
}

JNIEXPORT void JNICALL Java_vallelin_xvrclientandroid_FLACStreamEncoder_compressChunk(JNIEnv *env, jobject thiz,
        jshortArray buffer) {
    const char *error = NULL;
    Encoder *e = encoderOf(env, thiz, 0);
    jsize length;
    jshort *samples;
    FLAC__int32 *wide;
    jsize i;
    if (e == NULL || e->sampleRate == 0) {
        throwNew(env, "java/lang/IllegalStateException", "FLAC encoder used before init.");
        return;
    }
    e->env = env;
    e->self = thiz;
    if (!e->running && (error = startStream(e)) != NULL) {
        e->env = NULL;
        throwNew(env, "java/lang/IllegalStateException", error);
        return;
    }
    length = (*env)->GetArrayLength(env, buffer);
    wide = malloc(sizeof(FLAC__int32) * (length > 0 ? (size_t) length : 1));
    samples = (*env)->GetShortArrayElements(env, buffer, NULL);
    if (wide == NULL || samples == NULL) {
        free(wide);
        e->env = NULL;
        throwNew(env, "java/lang/OutOfMemoryError", "FLAC encoder");
        return;
    }
    for (i = 0; i < length; i++) {
        wide[i] = samples[i];
    }
    (*env)->ReleaseShortArrayElements(env, buffer, samples, JNI_ABORT);
    if (!FLAC__stream_encoder_process_interleaved(e->flac, wide, (uint32_t) (length / e->channels))
            && !(*env)->ExceptionCheck(env)) {
        error = FLAC__StreamEncoderStateString[FLAC__stream_encoder_get_state(e->flac)];
    }
    free(wide);
    e->env = NULL;
    if (error != NULL) {
        throwNew(env, "java/lang/IllegalStateException", error);
    }
}

JNIEXPORT void JNICALL Java_vallelin_xvrclientandroid_FLACStreamEncoder_finishIt(JNIEnv *env, jobject thiz) {
    Encoder *e = encoderOf(env, thiz, 0);
    if (e == NULL) {
        return;
    }
    e->env = env;
    e->self = thiz;
    stopStream(e);
    e->env = NULL;
}
