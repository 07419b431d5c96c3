/*
 * Stand-in for the native library "speex" that com.lorvofen.wemeet.proto.audio.codec.Speex loads
 * with System.loadLibrary("speex"): a small JNI glue, written here, that does the real narrowband
 * Speex encoding and decoding through Debian's libspeex (package libspeex-dev, linked as
 * libspeex.so.1). The build compiles it on the machine into target/native/libspeex.so, which the
 * tests find through java.library.path.
 *
 * Each Speex object gets its own encoder and decoder state, looked up by the Java object, so an
 * encoder and a decoder (or two players) can work at the same time on their own threads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>

#define MAX_CODECS 16

typedef struct {
	jweak owner;
	void *enc_state;
	void *dec_state;
	SpeexBits enc_bits;
	SpeexBits dec_bits;
	int enc_frame_size;
	int dec_frame_size;
} Codec;

static Codec codecs[MAX_CODECS];
static pthread_mutex_t codecs_lock = PTHREAD_MUTEX_INITIALIZER;

/* The slot of this Java object, or NULL when it has not been opened. Call with codecs_lock held. */
static Codec *find_codec(JNIEnv *env, jobject obj) {
	int i;
	for (i = 0; i < MAX_CODECS; i++) {
		if (codecs[i].owner != NULL && (*env)->IsSameObject(env, codecs[i].owner, obj)) {
			return &codecs[i];
		}
	}
	return NULL;
}

static void free_codec(JNIEnv *env, Codec *c) {
	speex_bits_destroy(&c->enc_bits);
	speex_bits_destroy(&c->dec_bits);
	speex_encoder_destroy(c->enc_state);
	speex_decoder_destroy(c->dec_state);
	(*env)->DeleteWeakGlobalRef(env, c->owner);
	memset(c, 0, sizeof(Codec));
}

/* open(int compression): sets up a narrowband encoder at the given quality and a decoder.
 * Returns 0, or -1 when no slot is free. Opening an open object again starts it afresh. */
JNIEXPORT jint JNICALL Java_com_lorvofen_wemeet_proto_audio_codec_Speex_open(JNIEnv *env, jobject obj, jint compression) {
	const SpeexMode *mode = speex_lib_get_mode(SPEEX_MODEID_NB);
	int quality = compression;
	int enhance = 1;
	int i;
	Codec *c;

	pthread_mutex_lock(&codecs_lock);
	c = find_codec(env, obj);
	if (c != NULL) {
		free_codec(env, c);
	}
	c = NULL;
	for (i = 0; i < MAX_CODECS; i++) {
		if (codecs[i].owner == NULL) {
			c = &codecs[i];
			break;
		}
	}
	if (c == NULL) {
		pthread_mutex_unlock(&codecs_lock);
		return -1;
	}
	c->owner = (*env)->NewWeakGlobalRef(env, obj);
	c->enc_state = speex_encoder_init(mode);
	speex_encoder_ctl(c->enc_state, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(c->enc_state, SPEEX_GET_FRAME_SIZE, &c->enc_frame_size);
	c->dec_state = speex_decoder_init(mode);
	speex_decoder_ctl(c->dec_state, SPEEX_SET_ENH, &enhance);
	speex_decoder_ctl(c->dec_state, SPEEX_GET_FRAME_SIZE, &c->dec_frame_size);
	speex_bits_init(&c->enc_bits);
	speex_bits_init(&c->dec_bits);
	pthread_mutex_unlock(&codecs_lock);
	return 0;
}

/* encode(short[] lin, int offset, byte[] encoded, int size): encodes size samples from
 * lin[offset] frame by frame (a short last frame is padded with silence) into one packet.
 * Returns the number of bytes written to encoded, 0 when not open. */
JNIEXPORT jint JNICALL Java_com_lorvofen_wemeet_proto_audio_codec_Speex_encode(JNIEnv *env, jobject obj, jshortArray lin, jint offset, jbyteArray encoded, jint size) {
	Codec *c;
	jint done = 0;
	jint nbytes;
	jint out_len = (*env)->GetArrayLength(env, encoded);
	jint in_len = (*env)->GetArrayLength(env, lin);
	spx_int16_t *frame;
	char *out;

	if (offset < 0 || size < 0 || offset > in_len || size > in_len - offset) {
		return 0;
	}
	pthread_mutex_lock(&codecs_lock);
	c = find_codec(env, obj);
	if (c == NULL) {
		pthread_mutex_unlock(&codecs_lock);
		return 0;
	}
	frame = (spx_int16_t *) calloc(c->enc_frame_size, sizeof(spx_int16_t));
	out = (char *) malloc(out_len > 0 ? out_len : 1);
	speex_bits_reset(&c->enc_bits);
	while (done < size) {
		jint n = size - done < c->enc_frame_size ? size - done : c->enc_frame_size;
		memset(frame, 0, c->enc_frame_size * sizeof(spx_int16_t));
		(*env)->GetShortArrayRegion(env, lin, offset + done, n, (jshort *) frame);
		speex_encode_int(c->enc_state, frame, &c->enc_bits);
		done += n;
	}
	nbytes = speex_bits_write(&c->enc_bits, out, out_len);
	pthread_mutex_unlock(&codecs_lock);
	(*env)->SetByteArrayRegion(env, encoded, 0, nbytes, (jbyte *) out);
	free(frame);
	free(out);
	return nbytes;
}

/* decode(byte[] encoded, short[] lin, int size): decodes one frame from the first size bytes of
 * encoded into lin. Returns the number of samples written, 0 when not open or the data is bad. */
JNIEXPORT jint JNICALL Java_com_lorvofen_wemeet_proto_audio_codec_Speex_decode(JNIEnv *env, jobject obj, jbyteArray encoded, jshortArray lin, jint size) {
	Codec *c;
	jint in_len = (*env)->GetArrayLength(env, encoded);
	jint out_len = (*env)->GetArrayLength(env, lin);
	jint samples;
	char *in;
	spx_int16_t *frame;

	if (size > in_len) {
		size = in_len;
	}
	if (size <= 0) {
		return 0;
	}
	pthread_mutex_lock(&codecs_lock);
	c = find_codec(env, obj);
	if (c == NULL) {
		pthread_mutex_unlock(&codecs_lock);
		return 0;
	}
	in = (char *) malloc(size);
	frame = (spx_int16_t *) calloc(c->dec_frame_size, sizeof(spx_int16_t));
	(*env)->GetByteArrayRegion(env, encoded, 0, size, (jbyte *) in);
	speex_bits_read_from(&c->dec_bits, in, size);
	samples = speex_decode_int(c->dec_state, &c->dec_bits, frame) == 0 ? c->dec_frame_size : 0;
	pthread_mutex_unlock(&codecs_lock);
	if (samples > out_len) {
		samples = out_len;
	}
	(*env)->SetShortArrayRegion(env, lin, 0, samples, (jshort *) frame);
	free(in);
	free(frame);
	return samples;
}

/* close(): frees this object's encoder and decoder. */
JNIEXPORT void JNICALL Java_com_lorvofen_wemeet_proto_audio_codec_Speex_close(JNIEnv *env, jobject obj) {
	Codec *c;
	pthread_mutex_lock(&codecs_lock);
	c = find_codec(env, obj);
	if (c != NULL) {
		free_codec(env, c);
	}
	pthread_mutex_unlock(&codecs_lock);
}
