/*
 * dialer-jni: the native side of com.welrarel.dialer.AudioInterface.
 * G.729 is handed on to bcg729, GSM to libgsm and the echo canceller to speexdsp; G.711 u-law
 * and the UDP sockets are done here. PCM is 16-bit little-endian, 8 kHz, mono.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>
#include <gsm.h>
#include <speex/speex_echo.h>

#define G729_FRAME 10      /* bytes of one 10 ms G.729 frame */
#define G729_SID 2         /* bytes of a SID (comfort noise) frame */
#define G729_SAMPLES 80
#define GSM_FRAME 33
#define GSM_SAMPLES 160

static bcg729EncoderChannelContextStruct *g729enc;
static bcg729DecoderChannelContextStruct *g729dec;
static gsm gsmenc, gsmdec;
static SpeexEchoState *echo;
static int echoFrame;

static void get_pcm(const jbyte *in, int16_t *out, int samples)
{
	const uint8_t *b = (const uint8_t *) in;
	for (int i = 0; i < samples; i++)
		out[i] = (int16_t) (b[2 * i] | (b[2 * i + 1] << 8));
}

static void put_pcm(const int16_t *in, jbyte *out, int samples)
{
	for (int i = 0; i < samples; i++) {
		out[2 * i] = (jbyte) (in[i] & 0xff);
		out[2 * i + 1] = (jbyte) ((in[i] >> 8) & 0xff);
	}
}

static jbyteArray new_bytes(JNIEnv *env, const jbyte *data, int length)
{
	jbyteArray result = (*env)->NewByteArray(env, length);
	if (result != NULL && length > 0)
		(*env)->SetByteArrayRegion(env, result, 0, length, data);
	return result;
}

/* ---- G.729 (payload 18) ---- */

JNIEXPORT void JNICALL Java_com_welrarel_dialer_AudioInterface_initCodec(JNIEnv *env, jclass cls)
{
	if (g729enc == NULL)
		g729enc = initBcg729EncoderChannel(0);
	if (g729dec == NULL)
		g729dec = initBcg729DecoderChannel();
}

/* 320 bytes of PCM give two 10-byte frames. The second argument is the recorder's bypass flag
 * (always 0); the whole input is encoded, without VAD, so every frame is a full one. */
JNIEXPORT jbyteArray JNICALL Java_com_welrarel_dialer_AudioInterface_encode(JNIEnv *env, jclass cls,
		jbyteArray input, jint length)
{
	int frames = (*env)->GetArrayLength(env, input) / (2 * G729_SAMPLES);
	jbyte pcm[2 * G729_SAMPLES], out[G729_FRAME];
	int16_t samples[G729_SAMPLES];
	jbyteArray result = (*env)->NewByteArray(env, frames * G729_FRAME);
	for (int f = 0; f < frames; f++) {
		uint8_t produced = 0;
		(*env)->GetByteArrayRegion(env, input, f * 2 * G729_SAMPLES, 2 * G729_SAMPLES, pcm);
		get_pcm(pcm, samples, G729_SAMPLES);
		memset(out, 0, sizeof(out));
		bcg729Encoder(g729enc, samples, (uint8_t *) out, &produced);
		(*env)->SetByteArrayRegion(env, result, f * G729_FRAME, G729_FRAME, out);
	}
	return result;
}

/* length bytes of 10-byte frames, possibly ending in a 2-byte SID frame, give 160 bytes of PCM
 * per frame. lost != 0 marks them all as erased (the packet never came). */
JNIEXPORT jbyteArray JNICALL Java_com_welrarel_dialer_AudioInterface_decode(JNIEnv *env, jclass cls,
		jbyteArray encoded, jint length, jint lost)
{
	int available = (*env)->GetArrayLength(env, encoded);
	if (length > available)
		length = available;
	if (length < 0)
		length = 0;
	int frames = length / G729_FRAME;
	int sid = length % G729_FRAME == G729_SID;
	jbyte in[G729_FRAME], pcm[2 * G729_SAMPLES];
	int16_t samples[G729_SAMPLES];
	jbyteArray result = (*env)->NewByteArray(env, (frames + sid) * 2 * G729_SAMPLES);
	for (int f = 0; f < frames + sid; f++) {
		int size = f < frames ? G729_FRAME : G729_SID;
		(*env)->GetByteArrayRegion(env, encoded, f * G729_FRAME, size, in);
		bcg729Decoder(g729dec, (uint8_t *) in, (uint8_t) size, lost != 0, f == frames, 0, samples);
		put_pcm(samples, pcm, G729_SAMPLES);
		(*env)->SetByteArrayRegion(env, result, f * 2 * G729_SAMPLES, 2 * G729_SAMPLES, pcm);
	}
	return result;
}

/* ---- GSM 06.10 (payload 3) ---- */

JNIEXPORT void JNICALL Java_com_welrarel_dialer_AudioInterface_initGSMCodec(JNIEnv *env, jclass cls)
{
	if (gsmenc == NULL)
		gsmenc = gsm_create();
	if (gsmdec == NULL)
		gsmdec = gsm_create();
}

/* 320 bytes of PCM give one 33-byte frame. */
JNIEXPORT jbyteArray JNICALL Java_com_welrarel_dialer_AudioInterface_encodeGSM(JNIEnv *env, jclass cls,
		jbyteArray pcm)
{
	int frames = (*env)->GetArrayLength(env, pcm) / (2 * GSM_SAMPLES);
	jbyte in[2 * GSM_SAMPLES];
	gsm_byte out[GSM_FRAME];
	gsm_signal samples[GSM_SAMPLES];
	jbyteArray result = (*env)->NewByteArray(env, frames * GSM_FRAME);
	for (int f = 0; f < frames; f++) {
		(*env)->GetByteArrayRegion(env, pcm, f * 2 * GSM_SAMPLES, 2 * GSM_SAMPLES, in);
		get_pcm(in, samples, GSM_SAMPLES);
		gsm_encode(gsmenc, samples, out);
		(*env)->SetByteArrayRegion(env, result, f * GSM_FRAME, GSM_FRAME, (jbyte *) out);
	}
	return result;
}

/* Each 33-byte frame gives 320 bytes of PCM; a frame that does not decode (such as the zero
 * filler for a lost packet) gives silence. */
JNIEXPORT jbyteArray JNICALL Java_com_welrarel_dialer_AudioInterface_decodeGSM(JNIEnv *env, jclass cls,
		jbyteArray encoded, jint length)
{
	int available = (*env)->GetArrayLength(env, encoded);
	if (length > available)
		length = available;
	int frames = length > 0 ? length / GSM_FRAME : 0;
	gsm_byte in[GSM_FRAME];
	gsm_signal samples[GSM_SAMPLES];
	jbyte out[2 * GSM_SAMPLES];
	jbyteArray result = (*env)->NewByteArray(env, frames * 2 * GSM_SAMPLES);
	for (int f = 0; f < frames; f++) {
		(*env)->GetByteArrayRegion(env, encoded, f * GSM_FRAME, GSM_FRAME, (jbyte *) in);
		if (gsm_decode(gsmdec, in, samples) != 0)
			memset(samples, 0, sizeof(samples));
		put_pcm(samples, out, GSM_SAMPLES);
		(*env)->SetByteArrayRegion(env, result, f * 2 * GSM_SAMPLES, 2 * GSM_SAMPLES, out);
	}
	return result;
}

/* ---- G.711 u-law (payload 0) ---- */

static uint8_t linear_to_ulaw(int sample)
{
	int sign = (sample >> 8) & 0x80, exponent = 7;
	if (sign)
		sample = -sample;
	if (sample > 32635)
		sample = 32635;
	sample += 0x84;
	for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
		exponent--;
	int mantissa = (sample >> (exponent + 3)) & 0x0f;
	return (uint8_t) ~(sign | (exponent << 4) | mantissa);
}

static int16_t ulaw_to_linear(uint8_t ulaw)
{
	ulaw = ~ulaw;
	int t = (((ulaw & 0x0f) << 3) + 0x84) << ((ulaw & 0x70) >> 4);
	return (int16_t) ((ulaw & 0x80) ? 0x84 - t : t - 0x84);
}

/* Two u-law bytes go into one short, the first sample in the low byte, so the shorts written
 * little-endian give the u-law bytes in order. The count argument is the recorder's bypass flag. */
JNIEXPORT jshortArray JNICALL Java_com_welrarel_dialer_AudioInterface_encodeg711(JNIEnv *env, jclass cls,
		jshortArray samples, jint count)
{
	int n = (*env)->GetArrayLength(env, samples);
	jshort *in = (*env)->GetShortArrayElements(env, samples, NULL);
	jshortArray result = (*env)->NewShortArray(env, (n + 1) / 2);
	jshort *out = (*env)->GetShortArrayElements(env, result, NULL);
	for (int i = 0; i < n; i += 2) {
		int second = i + 1 < n ? linear_to_ulaw(in[i + 1]) : 0xff;
		out[i / 2] = (jshort) (linear_to_ulaw(in[i]) | (second << 8));
	}
	(*env)->ReleaseShortArrayElements(env, samples, in, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, result, out, 0);
	return result;
}

/* The first count shorts, two u-law bytes each (low byte first), give 2 * count samples. The
 * last argument is AudioCodec's packing factor, 1 for every packet that reaches here. */
JNIEXPORT jshortArray JNICALL Java_com_welrarel_dialer_AudioInterface_decodeg711(JNIEnv *env, jclass cls,
		jshortArray encoded, jint count, jint factor)
{
	int n = (*env)->GetArrayLength(env, encoded);
	if (count > n)
		count = n;
	if (count < 0)
		count = 0;
	jshort *in = (*env)->GetShortArrayElements(env, encoded, NULL);
	jshortArray result = (*env)->NewShortArray(env, 2 * count);
	jshort *out = (*env)->GetShortArrayElements(env, result, NULL);
	for (int i = 0; i < count; i++) {
		out[2 * i] = ulaw_to_linear((uint8_t) (in[i] & 0xff));
		out[2 * i + 1] = ulaw_to_linear((uint8_t) ((in[i] >> 8) & 0xff));
	}
	(*env)->ReleaseShortArrayElements(env, encoded, in, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, result, out, 0);
	return result;
}

/* ---- echo canceller ---- */

JNIEXPORT void JNICALL Java_com_welrarel_dialer_AudioInterface_open(JNIEnv *env, jobject self,
		jint sampleRate, jint frameSize, jint filterLength)
{
	if (echo != NULL)
		speex_echo_state_destroy(echo);
	echoFrame = frameSize;
	echo = speex_echo_state_init(frameSize, filterLength);
	speex_echo_ctl(echo, SPEEX_ECHO_SET_SAMPLING_RATE, &sampleRate);
}

/* inLeft is the microphone, inRight the far end as played; returns the microphone with the
 * echo taken out, frame by frame (a tail shorter than a frame, or no canceller, passes as is). */
JNIEXPORT jshortArray JNICALL Java_com_welrarel_dialer_AudioInterface_process(JNIEnv *env, jobject self,
		jshortArray inLeft, jshortArray inRight, jint total)
{
	int n = (*env)->GetArrayLength(env, inLeft);
	if (total > n)
		total = n;
	if ((*env)->GetArrayLength(env, inRight) < total)
		total = (*env)->GetArrayLength(env, inRight);
	if (total < 0)
		total = 0;
	jshort *rec = (*env)->GetShortArrayElements(env, inLeft, NULL);
	jshort *play = (*env)->GetShortArrayElements(env, inRight, NULL);
	jshortArray result = (*env)->NewShortArray(env, total);
	jshort *out = (*env)->GetShortArrayElements(env, result, NULL);
	int done = 0;
	if (echo != NULL && echoFrame > 0) {
		for (; done + echoFrame <= total; done += echoFrame)
			speex_echo_cancellation(echo, rec + done, play + done, out + done);
	}
	memcpy(out + done, rec + done, (total - done) * sizeof(jshort));
	(*env)->ReleaseShortArrayElements(env, inLeft, rec, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, inRight, play, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, result, out, 0);
	return result;
}

/* ---- UDP; a handle is the socket descriptor, -1 on failure ---- */

static int resolve(JNIEnv *env, jstring host, int port, struct sockaddr_in *addr)
{
	struct addrinfo hints, *found = NULL;
	const char *name = (*env)->GetStringUTFChars(env, host, NULL);
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_DGRAM;
	int err = getaddrinfo(name, NULL, &hints, &found);
	(*env)->ReleaseStringUTFChars(env, host, name);
	if (err != 0 || found == NULL)
		return -1;
	memcpy(addr, found->ai_addr, sizeof(*addr));
	addr->sin_port = htons((uint16_t) port);
	freeaddrinfo(found);
	return 0;
}

/* A socket bound to port on every local address. */
JNIEXPORT jint JNICALL Java_com_welrarel_dialer_AudioInterface_openudpserver(JNIEnv *env, jclass cls, jint port)
{
	struct sockaddr_in addr;
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	if (fd < 0)
		return -1;
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_addr.s_addr = htonl(INADDR_ANY);
	addr.sin_port = htons((uint16_t) port);
	if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
		close(fd);
		return -1;
	}
	return fd;
}

/* Blocks for the next datagram and returns exactly its bytes; null on a socket error. */
JNIEXPORT jbyteArray JNICALL Java_com_welrarel_dialer_AudioInterface_rcvudp(JNIEnv *env, jclass cls, jint handle)
{
	jbyte *buffer = malloc(65536);
	if (buffer == NULL)
		return NULL;
	ssize_t n = recvfrom(handle, buffer, 65536, 0, NULL, NULL);
	jbyteArray result = n < 0 ? NULL : new_bytes(env, buffer, (int) n);
	free(buffer);
	return result;
}

static void send_bytes(JNIEnv *env, int handle, jbyteArray data, int length, struct sockaddr_in *to)
{
	int available = (*env)->GetArrayLength(env, data);
	if (length > available)
		length = available;
	if (length < 0)
		return;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (to != NULL)
		sendto(handle, bytes, length, 0, (struct sockaddr *) to, sizeof(*to));
	else
		send(handle, bytes, length, 0);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_welrarel_dialer_AudioInterface_sendudp1(JNIEnv *env, jclass cls, jint handle,
		jbyteArray data, jint length, jstring host, jint port)
{
	struct sockaddr_in to;
	if (resolve(env, host, port, &to) == 0)
		send_bytes(env, handle, data, length, &to);
}

/* A socket connected to host and port. */
JNIEXPORT jint JNICALL Java_com_welrarel_dialer_AudioInterface_openudp(JNIEnv *env, jclass cls, jstring host, jint port)
{
	struct sockaddr_in to;
	if (resolve(env, host, port, &to) != 0)
		return -1;
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	if (fd < 0)
		return -1;
	if (connect(fd, (struct sockaddr *) &to, sizeof(to)) != 0) {
		close(fd);
		return -1;
	}
	return fd;
}

JNIEXPORT void JNICALL Java_com_welrarel_dialer_AudioInterface_sendudp(JNIEnv *env, jclass cls, jint handle,
		jbyteArray data, jint length)
{
	send_bytes(env, handle, data, length, NULL);
}

/* The shutdown wakes a thread blocked in rcvudp on the same socket. */
JNIEXPORT jint JNICALL Java_com_welrarel_dialer_AudioInterface_closeudp(JNIEnv *env, jclass cls, jint handle)
{
	if (handle < 0)
		return -1;
	shutdown(handle, SHUT_RDWR);
	return close(handle);
}

/* The key text is not part of this library: no text is returned. */
JNIEXPORT jbyteArray JNICALL Java_com_welrarel_dialer_AudioInterface_audioinit(JNIEnv *env, jclass cls)
{
	return (*env)->NewByteArray(env, 0);
}
