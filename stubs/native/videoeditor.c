/*
 * Stands in for the app's native video library "videoeditor" (common/LibVideoEditor.java),
 * built on Debian's FFmpeg libraries (libavformat, libavcodec, libswscale, libavutil).
 * Units follow the callers: frame and subtitle times in ms, duration in s, clip start and
 * length in s; clipVideo copies the streams from the keyframe at/before the start into a new
 * MP4, with the audio track of the given file in place of the original sound.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/intreadwrite.h>

#define MAXH 256
typedef struct {
	AVFormatContext *fc;
	AVCodecContext *dec;
	struct SwsContext *sws;
	int vs, ss;
	volatile int cancel;
} Ctx;

static Ctx *slots[MAXH];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Ctx *get(jint h) { return h > 0 && h <= MAXH ? slots[h - 1] : NULL; }
static int interrupted(void *p) { return ((Ctx *)p)->cancel; }

#define FN(name) Java_com_oblatix_sports_common_LibVideoEditor_##name

JNIEXPORT jint JNICALL FN(openInputFile)(JNIEnv *e, jclass k, jstring path, jint async) {
	static int net;
	if (!path) return 0;
	if (!net) { av_log_set_level(AV_LOG_ERROR); net = !avformat_network_init(); }
	Ctx *c = calloc(1, sizeof(Ctx));
	const char *p = (*e)->GetStringUTFChars(e, path, 0);
	c->fc = avformat_alloc_context();
	c->fc->interrupt_callback.callback = interrupted;
	c->fc->interrupt_callback.opaque = c;
	int r = avformat_open_input(&c->fc, p, NULL, NULL);
	(*e)->ReleaseStringUTFChars(e, path, p);
	if (r < 0 || avformat_find_stream_info(c->fc, NULL) < 0) {
		avformat_close_input(&c->fc);
		free(c);
		return 0;
	}
	c->vs = av_find_best_stream(c->fc, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	c->ss = av_find_best_stream(c->fc, AVMEDIA_TYPE_SUBTITLE, -1, -1, NULL, 0);
	pthread_mutex_lock(&lock);
	int h = 0;
	for (int i = 0; i < MAXH && !h; i++)
		if (!slots[i]) { slots[i] = c; h = i + 1; }
	pthread_mutex_unlock(&lock);
	if (!h) { avformat_close_input(&c->fc); free(c); }
	return h;
}

JNIEXPORT jint JNICALL FN(closeInputFile)(JNIEnv *e, jclass k, jint h) {
	Ctx *c = get(h);
	if (!c) return -1;
	pthread_mutex_lock(&lock);
	slots[h - 1] = NULL;
	pthread_mutex_unlock(&lock);
	avcodec_free_context(&c->dec);
	sws_freeContext(c->sws);
	avformat_close_input(&c->fc);
	free(c);
	return 0;
}

static AVCodecParameters *vpar(jint h) {
	Ctx *c = get(h);
	return c && c->vs >= 0 ? c->fc->streams[c->vs]->codecpar : NULL;
}

JNIEXPORT jint JNICALL FN(getVideoWidth)(JNIEnv *e, jclass k, jint h) {
	AVCodecParameters *p = vpar(h);
	return p ? p->width : 0;
}

JNIEXPORT jint JNICALL FN(getVideoHeight)(JNIEnv *e, jclass k, jint h) {
	AVCodecParameters *p = vpar(h);
	return p ? p->height : 0;
}

JNIEXPORT jint JNICALL FN(getVideoDuration)(JNIEnv *e, jclass k, jint h) {
	Ctx *c = get(h);
	return c && c->fc->duration > 0 ? (jint)(c->fc->duration / AV_TIME_BASE) : 0;
}

JNIEXPORT jint JNICALL FN(getVideoFrameRate)(JNIEnv *e, jclass k, jint h) {
	Ctx *c = get(h);
	if (!c || c->vs < 0) return 0;
	AVRational r = av_guess_frame_rate(c->fc, c->fc->streams[c->vs], NULL);
	return r.den ? (jint)((r.num + r.den / 2) / r.den) : 0;
}

/* Decodes the first frame at or after ms (ms < 0: the next frame) and draws it into bmp. */
static jint grab(JNIEnv *e, jint h, jlong ms, jobject bmp) {
	Ctx *c = get(h);
	if (!c || c->vs < 0 || !bmp) return -1;
	AVStream *st = c->fc->streams[c->vs];
	if (!c->dec) {
		const AVCodec *cd = avcodec_find_decoder(st->codecpar->codec_id);
		c->dec = avcodec_alloc_context3(cd);
		if (!cd || avcodec_parameters_to_context(c->dec, st->codecpar) < 0
				|| avcodec_open2(c->dec, cd, NULL) < 0) {
			avcodec_free_context(&c->dec);
			return -1;
		}
	}
	int64_t ts = AV_NOPTS_VALUE;
	if (ms >= 0) {
		ts = av_rescale_q(ms, (AVRational){1, 1000}, st->time_base)
				+ (st->start_time != AV_NOPTS_VALUE ? st->start_time : 0);
		if (av_seek_frame(c->fc, c->vs, ts, AVSEEK_FLAG_BACKWARD) < 0) return -1;
		avcodec_flush_buffers(c->dec);
	}
	AVPacket *pkt = av_packet_alloc();
	AVFrame *f = av_frame_alloc(), *last = av_frame_alloc();
	for (int done = 0; !done;) {
		int r = av_read_frame(c->fc, pkt);
		if (r >= 0 && pkt->stream_index != c->vs) { av_packet_unref(pkt); continue; }
		avcodec_send_packet(c->dec, r >= 0 ? pkt : NULL);
		av_packet_unref(pkt);
		while (!done && avcodec_receive_frame(c->dec, f) == 0) {
			av_frame_unref(last);
			av_frame_move_ref(last, f);
			done = ts == AV_NOPTS_VALUE || last->best_effort_timestamp >= ts;
		}
		if (r < 0) done = 1;
	}
	jint ret = -1;
	if (last->data[0]) {
		jclass bc = (*e)->GetObjectClass(e, bmp);
		jint w = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, bc, "getWidth", "()I"));
		jint ht = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, bc, "getHeight", "()I"));
		c->sws = sws_getCachedContext(c->sws, last->width, last->height, last->format,
				w, ht, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
		jintArray a = (*e)->NewIntArray(e, w * ht);
		if (c->sws && a) {
			jint *px = (*e)->GetIntArrayElements(e, a, 0);
			uint8_t *dst[4] = {(uint8_t *)px};
			int ls[4] = {w * 4};
			sws_scale(c->sws, (const uint8_t *const *)last->data, last->linesize, 0, last->height, dst, ls);
			(*e)->ReleaseIntArrayElements(e, a, px, 0);
			(*e)->CallVoidMethod(e, bmp, (*e)->GetMethodID(e, bc, "setPixels", "([IIIIIII)V"),
					a, 0, w, 0, 0, w, ht);
			ret = (*e)->ExceptionCheck(e) ? -1 : 0;
		}
	}
	av_frame_free(&f);
	av_frame_free(&last);
	av_packet_free(&pkt);
	return ret;
}

JNIEXPORT jint JNICALL FN(getBitmap)(JNIEnv *e, jclass k, jint h, jobject bmp) {
	return grab(e, h, -1, bmp);
}

JNIEXPORT jint JNICALL FN(getBitmapAt)(JNIEnv *e, jclass k, jint h, jlong ms, jobject bmp) {
	return grab(e, h, ms, bmp);
}

JNIEXPORT jstring JNICALL FN(getVideoSubtitle)(JNIEnv *e, jclass k, jint h, jlong ms) {
	Ctx *c = get(h);
	if (!c || c->ss < 0) return NULL;
	AVStream *st = c->fc->streams[c->ss];
	int64_t ts = av_rescale_q(ms, (AVRational){1, 1000}, st->time_base)
			+ (st->start_time != AV_NOPTS_VALUE ? st->start_time : 0);
	int64_t stop = av_rescale_q(ms + 10000, (AVRational){1, 1000}, AV_TIME_BASE_Q);
	if (av_seek_frame(c->fc, c->ss, ts, AVSEEK_FLAG_BACKWARD) < 0) return NULL;
	AVPacket *pkt = av_packet_alloc();
	char text[1024] = "";
	while (av_read_frame(c->fc, pkt) >= 0) {
		AVStream *ps = c->fc->streams[pkt->stream_index];
		int64_t t = pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts;
		if (pkt->stream_index == c->ss) {
			if (t > ts) break;
			text[0] = 0;
			if (pkt->duration <= 0 || ts < t + pkt->duration) {
				int mt = st->codecpar->codec_id == AV_CODEC_ID_MOV_TEXT && pkt->size >= 2;
				int n = mt ? AV_RB16(pkt->data) : pkt->size;
				if (n > pkt->size - 2 * mt) n = pkt->size - 2 * mt;
				if (n > (int)sizeof(text) - 1) n = sizeof(text) - 1;
				memcpy(text, pkt->data + 2 * mt, n);
				text[n] = 0;
			}
		} else if (t != AV_NOPTS_VALUE && av_rescale_q(t, ps->time_base, AV_TIME_BASE_Q) > stop) break;
		av_packet_unref(pkt);
	}
	av_packet_free(&pkt);
	return text[0] ? (*e)->NewStringUTF(e, text) : NULL;
}

/* Writes [startSec, startSec + lenSec) of h into out as MP4; audio (or NULL) replaces the sound. */
static jint clip(JNIEnv *e, jint h, jint startSec, jint lenSec, jstring audio, jstring out, jobject l) {
	Ctx *c = get(h);
	if (!c || !out || c->vs < 0 || lenSec <= 0) return -1;
	jmethodID onProgress = NULL, onEnd = NULL;
	if (l) {
		jclass lc = (*e)->GetObjectClass(e, l);
		onProgress = (*e)->GetMethodID(e, lc, "onProgress", "(I)V");
		onEnd = (*e)->GetMethodID(e, lc, "onEnd", "()V");
		c->cancel = 0;
		(*e)->CallVoidMethod(e, l, (*e)->GetMethodID(e, lc, "onStart", "(I)V"), h);
	}
	const char *op = (*e)->GetStringUTFChars(e, out, 0);
	AVFormatContext *ic = c->fc, *ac = NULL, *oc = NULL;
	int map[64], n = 0, as = -1, aout = -1, ret = -1, pct = -1;
	double start = startSec, end = (double)startSec + lenSec, atime = 0;
	if (audio) {
		const char *ap = (*e)->GetStringUTFChars(e, audio, 0);
		if (avformat_open_input(&ac, ap, NULL, NULL) == 0 && avformat_find_stream_info(ac, NULL) >= 0)
			as = av_find_best_stream(ac, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
		(*e)->ReleaseStringUTFChars(e, audio, ap);
		if (as < 0) goto end;
	}
	if (avformat_alloc_output_context2(&oc, NULL, "mp4", op) < 0) goto end;
	for (int i = 0; i < (int)ic->nb_streams && i < 64; i++) {
		AVCodecParameters *p = ic->streams[i]->codecpar;
		int keep = i == c->vs || (p->codec_type == AVMEDIA_TYPE_AUDIO && !ac
				&& i == av_find_best_stream(ic, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0))
				|| (p->codec_type == AVMEDIA_TYPE_SUBTITLE
				&& avformat_query_codec(oc->oformat, p->codec_id, FF_COMPLIANCE_NORMAL) == 1);
		map[i] = -1;
		if (!keep) continue;
		AVStream *os = avformat_new_stream(oc, NULL);
		avcodec_parameters_copy(os->codecpar, p);
		os->codecpar->codec_tag = 0;
		os->time_base = ic->streams[i]->time_base;
		map[i] = n++;
	}
	if (ac) {
		AVStream *os = avformat_new_stream(oc, NULL);
		avcodec_parameters_copy(os->codecpar, ac->streams[as]->codecpar);
		os->codecpar->codec_tag = 0;
		os->time_base = ac->streams[as]->time_base;
		aout = n++;
	}
	if (avio_open(&oc->pb, op, AVIO_FLAG_WRITE) < 0) goto end;
	if (avformat_write_header(oc, NULL) < 0) goto end;
	int64_t s0 = (int64_t)startSec * AV_TIME_BASE + (ic->start_time != AV_NOPTS_VALUE ? ic->start_time : 0);
	if (av_seek_frame(ic, -1, s0, AVSEEK_FLAG_BACKWARD) < 0) goto trailer;
	AVPacket *pkt = av_packet_alloc(), *apkt = av_packet_alloc();
	int64_t afirst = AV_NOPTS_VALUE;
	while (!c->cancel) {
		int r = av_read_frame(ic, pkt);
		double t = end + 1e9;
		if (r >= 0) {
			AVStream *is = ic->streams[pkt->stream_index];
			int64_t pts = pkt->stream_index == c->vs || pkt->pts == AV_NOPTS_VALUE ? pkt->dts : pkt->pts;
			t = pts == AV_NOPTS_VALUE ? start : startSec + (pts - av_rescale_q(s0, AV_TIME_BASE_Q,
					is->time_base)) * av_q2d(is->time_base);
			if (t >= end + 2) r = -1;
		}
		while (ac && start + atime < (t < end ? t : end) && !c->cancel) {
			if (av_read_frame(ac, apkt) < 0) { atime = lenSec; break; }
			if (apkt->stream_index != as) { av_packet_unref(apkt); continue; }
			AVStream *is = ac->streams[as];
			if (afirst == AV_NOPTS_VALUE) afirst = apkt->dts;
			apkt->pts -= afirst;
			apkt->dts -= afirst;
			atime = apkt->dts * av_q2d(is->time_base);
			apkt->stream_index = aout;
			apkt->pos = -1;
			av_packet_rescale_ts(apkt, is->time_base, oc->streams[aout]->time_base);
			if (atime < lenSec) av_interleaved_write_frame(oc, apkt);
			av_packet_unref(apkt);
		}
		if (r < 0) break;
		int si = pkt->stream_index, o = si < 64 ? map[si] : -1;
		if (o >= 0 && t < end && (si == c->vs || t >= start)) {
			AVStream *is = ic->streams[si];
			int64_t off = av_rescale_q(s0, AV_TIME_BASE_Q, is->time_base);
			if (pkt->pts != AV_NOPTS_VALUE) pkt->pts -= off;
			if (pkt->dts != AV_NOPTS_VALUE) pkt->dts -= off;
			pkt->stream_index = o;
			pkt->pos = -1;
			av_packet_rescale_ts(pkt, is->time_base, oc->streams[o]->time_base);
			av_interleaved_write_frame(oc, pkt);
			if (si == c->vs && onProgress) {
				int p = (int)((t - start) * 100 / lenSec);
				p = p < 0 ? 0 : p > 100 ? 100 : p;
				if (p != pct) (*e)->CallVoidMethod(e, l, onProgress, pct = p);
			}
		}
		av_packet_unref(pkt);
	}
	av_packet_free(&pkt);
	av_packet_free(&apkt);
	ret = c->cancel ? -2 : 0;
trailer:
	if (av_write_trailer(oc) < 0) ret = -1;
end:
	if (oc) avio_closep(&oc->pb);
	avformat_free_context(oc);
	avformat_close_input(&ac);
	if (ret) remove(op);
	(*e)->ReleaseStringUTFChars(e, out, op);
	c->cancel = 0;
	if (onEnd) (*e)->CallVoidMethod(e, l, onEnd);
	return ret;
}

JNIEXPORT jint JNICALL FN(clipVideo)(JNIEnv *e, jclass k, jint h, jint s, jint len, jstring audio, jstring out) {
	return clip(e, h, s, len, audio, out, NULL);
}

JNIEXPORT jint JNICALL FN(clipVideoEx)(JNIEnv *e, jclass k, jint h, jint s, jint len, jstring audio,
		jstring out, jobject l) {
	return clip(e, h, s, len, audio, out, l);
}

JNIEXPORT jint JNICALL FN(cancelClipVideoEx)(JNIEnv *e, jclass k, jint h) {
	Ctx *c = get(h);
	if (c) c->cancel = 1;
	return c ? 0 : -1;
}
