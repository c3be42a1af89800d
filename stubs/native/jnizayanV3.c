/* Stand-in for the native library jnizayanV3 behind com.selsafen.sip.media.RtpPlayer: G.729
 * encode/decode handed to Debian's bcg729 (10 bytes per 80 samples). Not rebuilt: the maker's
 * payload scrambling (cipherEnabled 3 or 4) and the table prepare fills for it; payloads stay plain. */
#include <jni.h>
#include <pthread.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

#define SLOTS 64
#define FRAME 80
#define BYTES 10

/* Encoder and decoder each have their own lock, so one call's encode and decode run in parallel. */
static struct slot {
    bcg729EncoderChannelContextStruct *enc;
    bcg729DecoderChannelContextStruct *dec;
    pthread_mutex_t em, dm;
} slots[SLOTS] = {[0 ... SLOTS - 1] = {NULL, NULL, PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER}};
static pthread_mutex_t table = PTHREAD_MUTEX_INITIALIZER;

/* Returns the slot of handle h with its lock m (em or dm) held, or NULL. */
static struct slot *take(jint h, int dec) {
    struct slot *s = NULL;
    pthread_mutex_lock(&table);
    if (h > 0 && h < SLOTS && slots[h].enc) {
        s = &slots[h];
        pthread_mutex_lock(dec ? &s->dm : &s->em);
    }
    pthread_mutex_unlock(&table);
    return s;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_prepare(JNIEnv *env, jclass c, jobject ctx, jshortArray t) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_open(JNIEnv *env, jclass c, jshort port, jshort hlen,
        jbyte cipher, jbyte vad, jint setId, jint codec, jstring host) {
    jint h = -1;
    pthread_mutex_lock(&table);
    for (int i = 1; i < SLOTS; i++)
        if (!slots[i].enc) {
            slots[i].enc = initBcg729EncoderChannel(vad != 0);
            slots[i].dec = initBcg729DecoderChannel();
            h = i;
            break;
        }
    pthread_mutex_unlock(&table);
    return h;
}

/* Encodes n samples of in (n passed as headerOffset), 80 at a time; returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_encode(JNIEnv *env, jclass c, jint h, jshortArray in,
        jint length, jbyteArray out, jint n, jint rtcp, jint type) {
    struct slot *s = take(h, 0);
    if (!s) return -1;
    jint inLen = (*env)->GetArrayLength(env, in), outLen = (*env)->GetArrayLength(env, out), pos = 0;
    if (n > inLen) n = inLen;
    int16_t pcm[FRAME];
    uint8_t bits[BYTES], got;
    for (jint i = 0; i + FRAME <= n && pos + BYTES <= outLen; i += FRAME) {
        (*env)->GetShortArrayRegion(env, in, i, FRAME, pcm);
        bcg729Encoder(s->enc, pcm, bits, &got);
        (*env)->SetByteArrayRegion(env, out, pos, got, (jbyte *) bits);
        pos += got;
    }
    pthread_mutex_unlock(&s->em);
    return pos;
}

/* Decodes each 10-byte frame of the first (mode & 0xFFFF) bytes; returns the samples written. */
JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_decode(JNIEnv *env, jclass c, jint h, jbyteArray in,
        jshortArray out, jint mode) {
    struct slot *s = take(h, 1);
    if (!s) return -1;
    jint len = mode & 0xFFFF, inLen = (*env)->GetArrayLength(env, in), outLen = (*env)->GetArrayLength(env, out), n = 0;
    if (len > inLen) len = inLen;
    int16_t pcm[FRAME];
    uint8_t bits[BYTES];
    for (jint i = 0; i + BYTES <= len && n + FRAME <= outLen; i += BYTES) {
        (*env)->GetByteArrayRegion(env, in, i, BYTES, (jbyte *) bits);
        bcg729Decoder(s->dec, bits, BYTES, 0, 0, 0, pcm);
        (*env)->SetShortArrayRegion(env, out, n, FRAME, pcm);
        n += FRAME;
    }
    pthread_mutex_unlock(&s->dm);
    return n;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_close(JNIEnv *env, jclass c, jint h) {
    if (h <= 0 || h >= SLOTS) return -1;
    pthread_mutex_lock(&table);
    struct slot *s = &slots[h];
    jint r = s->enc ? 0 : -1;
    if (s->enc) {
        /* Waits for a running encode or decode of this handle before freeing. */
        pthread_mutex_lock(&s->em);
        pthread_mutex_lock(&s->dm);
        closeBcg729EncoderChannel(s->enc);
        closeBcg729DecoderChannel(s->dec);
        s->enc = NULL;
        s->dec = NULL;
        pthread_mutex_unlock(&s->dm);
        pthread_mutex_unlock(&s->em);
    }
    pthread_mutex_unlock(&table);
    return r;
}
