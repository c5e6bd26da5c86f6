/*
 * Stand-in for the native library libmilk_debug.so: the GPU renderer, the preset compiler and
 * the audio device are not rebuilt here. Renderer and loader contexts, preset and texture handles
 * are plain non-zero allocations; a frame draws nothing. The preset-name iterators do the real
 * listing (.milk files of a folder, .milk entries of a zip's central directory), and the debug
 * player's position runs with the clock while it is resumed.
 */
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(cls, name) JNICALL Java_com_lanvobex_milk_##cls##_##name

typedef struct { long preset, texture; } Renderer;

static const char *jstr(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; }
static void jrel(JNIEnv *env, jstring s, const char *c) { if (s) (*env)->ReleaseStringUTFChars(env, s, c); }
static long handle(void) { return (long) (intptr_t) calloc(1, 16); }

/* ---- names: a growable list of strings ---- */
typedef struct { char **v; int n, cap; } List;
static void list_add(List *l, const char *s, size_t len) {
	if (l->n == l->cap) { l->cap = l->cap ? l->cap * 2 : 16; l->v = realloc(l->v, l->cap * sizeof(char *)); }
	l->v[l->n] = malloc(len + 1); memcpy(l->v[l->n], s, len); l->v[l->n][len] = 0; l->n++;
}
static void list_free(List *l) { for (int i = 0; i < l->n; i++) free(l->v[i]); free(l->v); }
static int cmp(const void *a, const void *b) { return strcmp(*(char *const *) a, *(char *const *) b); }
static int ends_with(const char *s, size_t len, const char *suffix) {
	size_t k = strlen(suffix);
	return len >= k && strncasecmp(s + len - k, suffix, k) == 0;
}

/* ---- iterators ---- */
typedef struct It { List names, zips; int pos; struct It *next; } It;
static It *live_its;

static void scan_dir(const char *root, const char *rel, int recursive, It *it) {
	char path[4096];
	snprintf(path, sizeof path, "%s/%s", root, rel);
	DIR *d = opendir(path);
	if (!d) return;
	struct dirent *e;
	while ((e = readdir(d))) {
		if (e->d_name[0] == '.') continue;
		char name[4096], full[8192];
		snprintf(name, sizeof name, "%s%s", rel, e->d_name);
		snprintf(full, sizeof full, "%s/%s", root, name);
		struct stat st;
		if (stat(full, &st) != 0) continue;
		if (S_ISDIR(st.st_mode)) {
			if (recursive) { strcat(name, "/"); scan_dir(root, name, recursive, it); }
		} else if (ends_with(name, strlen(name), ".milk")) {
			list_add(&it->names, name, strlen(name));
		} else if (ends_with(name, strlen(name), ".zip")) {
			list_add(&it->zips, name, strlen(name));
		}
	}
	closedir(d);
}

static uint32_t u16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t u32(const unsigned char *p) { return u16(p) | (uint32_t) u16(p + 2) << 16; }

/* Lists the .milk entries below pathInZip from the zip's central directory. */
static void scan_zip(const char *zip, const char *prefix, int recursive, It *it) {
	FILE *f = fopen(zip, "rb");
	if (!f) return;
	fseek(f, 0, SEEK_END);
	long size = ftell(f), tail = size < 65557 ? size : 65557;
	unsigned char *buf = malloc(tail);
	fseek(f, size - tail, SEEK_SET);
	if (fread(buf, 1, tail, f) == (size_t) tail) {
		for (long i = tail - 22; i >= 0; i--) {
			if (u32(buf + i) != 0x06054b50) continue;
			uint32_t count = u16(buf + i + 10), cd_size = u32(buf + i + 12), cd_off = u32(buf + i + 16);
			unsigned char *cd = malloc(cd_size);
			fseek(f, cd_off, SEEK_SET);
			if (fread(cd, 1, cd_size, f) == cd_size) {
				size_t plen = strlen(prefix);
				for (uint32_t k = 0, p = 0; k < count && p + 46 <= cd_size && u32(cd + p) == 0x02014b50; k++) {
					uint32_t nlen = u16(cd + p + 28);
					const char *name = (const char *) cd + p + 46;
					if (p + 46 + nlen <= cd_size && nlen > plen && strncmp(name, prefix, plen) == 0
							&& ends_with(name, nlen, ".milk")
							&& (recursive || !memchr(name + plen, '/', nlen - plen))) {
						list_add(&it->names, name + plen, nlen - plen);
					}
					p += 46 + nlen + u16(cd + p + 30) + u16(cd + p + 32);
				}
			}
			free(cd);
			break;
		}
	}
	free(buf);
	fclose(f);
}

static jobject new_iterator(JNIEnv *env, jclass cls, It *it) {
	qsort(it->names.v, it->names.n, sizeof(char *), cmp);
	qsort(it->zips.v, it->zips.n, sizeof(char *), cmp);
	it->next = live_its; live_its = it;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
	return (*env)->NewObject(env, cls, ctor, (jlong) (intptr_t) it);
}

static It *find_it(jlong ctx) {
	for (It *it = live_its; it; it = it->next) if ((jlong) (intptr_t) it == ctx) return it;
	return NULL;
}

JNIEXPORT jobject FN(NativePresetNamesIterator, native_1get_1compiled_1names_1iterator)(JNIEnv *env, jclass cls, jboolean builtin) {
	return new_iterator(env, cls, calloc(1, sizeof(It)));
}

JNIEXPORT jobject FN(NativePresetNamesIterator, native_1get_1zip_1names_1iterator)(JNIEnv *env, jclass cls, jstring zip, jstring prefix, jboolean recursive) {
	It *it = calloc(1, sizeof(It));
	const char *z = jstr(env, zip), *p = jstr(env, prefix);
	if (z) scan_zip(z, p ? p : "", recursive, it);
	jrel(env, zip, z); jrel(env, prefix, p);
	return new_iterator(env, cls, it);
}

JNIEXPORT jobject FN(NativePresetNamesIterator, native_1get_1dir_1names_1iterator)(JNIEnv *env, jclass cls, jstring path, jboolean recursive) {
	It *it = calloc(1, sizeof(It));
	const char *p = jstr(env, path);
	if (p) scan_dir(p, "", recursive, it);
	jrel(env, path, p);
	return new_iterator(env, cls, it);
}

JNIEXPORT jboolean FN(NativePresetNamesIterator, native_1has_1next)(JNIEnv *env, jclass cls, jlong ctx) {
	It *it = find_it(ctx);
	return it && it->pos < it->names.n;
}

JNIEXPORT jstring FN(NativePresetNamesIterator, native_1next)(JNIEnv *env, jclass cls, jlong ctx) {
	It *it = find_it(ctx);
	return it && it->pos < it->names.n ? (*env)->NewStringUTF(env, it->names.v[it->pos++]) : NULL;
}

JNIEXPORT jobjectArray FN(NativePresetNamesIterator, native_1get_1found_1zips)(JNIEnv *env, jclass cls, jlong ctx) {
	It *it = find_it(ctx);
	int n = it ? it->zips.n : 0;
	jobjectArray res = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, res, i, (*env)->NewStringUTF(env, it->zips.v[i]));
	return res;
}

JNIEXPORT void FN(NativePresetNamesIterator, native_1release)(JNIEnv *env, jclass cls, jlong ctx) {
	for (It **p = &live_its; *p; p = &(*p)->next) {
		if ((jlong) (intptr_t) *p == ctx) {
			It *it = *p; *p = it->next;
			list_free(&it->names); list_free(&it->zips); free(it);
			return;
		}
	}
}

JNIEXPORT jboolean FN(NativePresetNamesIterator, native_1verify)(JNIEnv *env, jclass cls, jlong ctx) {
	return find_it(ctx) != NULL;
}

/* ---- loader ---- */
JNIEXPORT jlong FN(Loader, native_1create)(JNIEnv *env, jclass cls, jobject am, jstring srcZip, jstring cacheDir, jint sdk, jint flags, jint meshX, jint meshY) {
	return handle();
}

JNIEXPORT void FN(Loader, native_1release)(JNIEnv *env, jclass cls, jlong ctx) { free((void *) (intptr_t) ctx); }

JNIEXPORT jboolean FN(Loader, native_1set_1renderer_1egl_1context)(JNIEnv *env, jclass cls, jlong ctx, jlong egl) { return JNI_TRUE; }

JNIEXPORT jlong FN(Loader, native_1load_1aa)(JNIEnv *env, jclass cls, jlong ctx, jobject bitmap, jint level, jfloat sat, jfloat intensity) {
	return handle();
}

/* A preset loads when its uri names something that exists: a builtin name, a file under a dir:
 * folder, or an entry of a zip: file. */
JNIEXPORT jlong FN(Loader, native_1load_1preset_1by_1uri)(JNIEnv *env, jobject self, jlong ctx, jstring juri, jstring jname, jint width, jint height, jboolean clearAPKFactories) {
	const char *uri = jstr(env, juri), *name = jstr(env, jname);
	int found = 0;
	if (uri && name && *name) {
		if (strncmp(uri, "builtin:", 8) == 0) {
			found = 1;
		} else if (strncmp(uri, "dir:", 4) == 0 || strncmp(uri, "zip:", 4) == 0) {
			const char *path = uri + 4;
			while (path[0] == '/' && path[1] == '/') path++;
			char full[8192];
			snprintf(full, sizeof full, "%s/%s", path, name);
			struct stat st;
			if (uri[0] == 'd') {
				found = stat(full, &st) == 0 && S_ISREG(st.st_mode);
			} else {
				It it = {0};
				scan_zip(path, "", 1, &it);
				for (int i = 0; i < it.names.n && !found; i++) found = strcmp(it.names.v[i], name) == 0;
				list_free(&it.names);
			}
		}
	}
	jrel(env, juri, uri); jrel(env, jname, name);
	return found ? handle() : 0;
}

JNIEXPORT void FN(TempNativeRef, native_1destroy)(JNIEnv *env, jclass cls, jlong ref) { free((void *) (intptr_t) ref); }

/* ---- renderer ---- */
#define R(ctx) ((Renderer *) (intptr_t) (ctx))

JNIEXPORT jlong FN(MilkRenderer, native_1create)(JNIEnv *env, jclass cls, jlong fd, jobject am, jobject surface, jstring zip, jstring cache, jint sdk, jint flags, jint mx, jint my, jint bg, jint aabg, jfloat clip, jint rate) {
	return (jlong) (intptr_t) calloc(1, sizeof(Renderer));
}

JNIEXPORT void FN(MilkRenderer, native_1release)(JNIEnv *env, jclass cls, jlong ctx) {
	free((void *) (intptr_t) R(ctx)->preset);
	free((void *) (intptr_t) R(ctx)->texture);
	free(R(ctx));
}

JNIEXPORT jboolean FN(MilkRenderer, native_1attach_1surface)(JNIEnv *env, jclass cls, jlong ctx, jobject surface) { return JNI_TRUE; }
JNIEXPORT void FN(MilkRenderer, native_1detach_1surface)(JNIEnv *env, jclass cls, jlong ctx) {}
JNIEXPORT jlong FN(MilkRenderer, native_1get_1egl_1context)(JNIEnv *env, jclass cls, jlong ctx) { return ctx; }
JNIEXPORT jboolean FN(MilkRenderer, native_1render_1frame)(JNIEnv *env, jclass cls, jlong ctx, jlong t) { return JNI_FALSE; }

JNIEXPORT void FN(MilkRenderer, native_1set_1preset)(JNIEnv *env, jclass cls, jlong ctx, jlong preset) {
	free((void *) (intptr_t) R(ctx)->preset);
	R(ctx)->preset = preset;
}

JNIEXPORT void FN(MilkRenderer, native_1set_1aa)(JNIEnv *env, jclass cls, jlong ctx, jlong tex, jboolean cur, jint serial, jint ms) {
	free((void *) (intptr_t) R(ctx)->texture);
	R(ctx)->texture = tex;
}

JNIEXPORT void FN(MilkRenderer, native_1set_1aa_1ratio)(JNIEnv *env, jclass cls, jlong ctx, jfloat ratio) {}
JNIEXPORT void FN(MilkRenderer, native_1commit_1aa)(JNIEnv *env, jclass cls, jlong ctx, jint serial, jint flags) {}
JNIEXPORT void FN(MilkRenderer, native_1set_1audio_1source_1fd_1and_1serial)(JNIEnv *env, jclass cls, jlong ctx, jlong fd) {}
JNIEXPORT void FN(MilkRenderer, native_1size_1changed)(JNIEnv *env, jclass cls, jlong ctx, jint w, jint h) {}
JNIEXPORT void FN(MilkRenderer, native_1set_1bars_1rect)(JNIEnv *env, jclass cls, jlong ctx, jint l, jint t, jint r, jint b) {}
JNIEXPORT void FN(MilkRenderer, native_1fade)(JNIEnv *env, jclass cls, jlong ctx, jboolean fromBlack, jint ms) {}
JNIEXPORT void FN(MilkRenderer, native_1on_1pause)(JNIEnv *env, jclass cls, jlong ctx) {}
JNIEXPORT void FN(MilkRenderer, native_1on_1resume)(JNIEnv *env, jclass cls, jlong ctx) {}
JNIEXPORT jboolean FN(MilkRenderer, native_1set_1milk_1mode)(JNIEnv *env, jclass cls, jlong ctx, jboolean mode, jint ms) { return JNI_TRUE; }

JNIEXPORT jobjectArray FN(MilkNativeUtils, getGlStrings)(JNIEnv *env, jclass cls, jintArray names) {
	jsize n = names ? (*env)->GetArrayLength(env, names) : 0;
	jobjectArray res = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (jsize i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, res, i, (*env)->NewStringUTF(env, "stand-in"));
	return res;
}

/* ---- debug player: the audio device ---- */
typedef struct { int fd, tid, paused, serial; long duration_ms, base_ms; double since; } Player;
static int serials;

static double now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}
static long position(Player *p) {
	long pos = p->base_ms + (p->paused ? 0 : (long) (now_ms() - p->since));
	return pos < p->duration_ms ? pos : p->duration_ms;
}

#define P(ctx) ((Player *) (intptr_t) (ctx))
#define DP(name) JNICALL Java_com_lanvobex_milk_1debug_DebugOSLPlayer_##name

JNIEXPORT jlong DP(native_1create)(JNIEnv *env, jclass cls, jint fd, jlong offset, jlong len, jint tid) {
	struct stat st;
	if (fd <= 0 || fstat(fd, &st) != 0) return 0;
	Player *p = calloc(1, sizeof(Player));
	long bytes = len > 0 ? len : st.st_size - offset;
	p->fd = fd; p->tid = tid; p->serial = ++serials;
	p->duration_ms = bytes > 0 ? bytes * 8 / 128 : 0; /* 128 kbit/s */
	p->since = now_ms();
	return (jlong) (intptr_t) p;
}

JNIEXPORT void DP(native_1release)(JNIEnv *env, jclass cls, jlong ctx) { close(P(ctx)->fd); free(P(ctx)); }
JNIEXPORT jlong DP(native_1get_1fd_1and_1serial)(JNIEnv *env, jclass cls, jlong ctx) { return ((jlong) P(ctx)->fd << 32) | P(ctx)->serial; }
JNIEXPORT jint DP(native_1get_1tid)(JNIEnv *env, jclass cls, jlong ctx) { return P(ctx)->tid; }
JNIEXPORT jint DP(native_1get_1position_1ms)(JNIEnv *env, jclass cls, jlong ctx) { return (jint) position(P(ctx)); }
JNIEXPORT jint DP(native_1get_1duration_1ms)(JNIEnv *env, jclass cls, jlong ctx) { return (jint) P(ctx)->duration_ms; }

JNIEXPORT jint DP(native_1set_1position_1ms)(JNIEnv *env, jclass cls, jlong ctx, jint ms) {
	P(ctx)->base_ms = ms < 0 ? 0 : ms;
	P(ctx)->since = now_ms();
	return 0;
}

JNIEXPORT jint DP(native_1pause)(JNIEnv *env, jclass cls, jlong ctx) {
	Player *p = P(ctx);
	if (!p->paused) { p->base_ms = position(p); p->paused = 1; }
	return 0;
}

JNIEXPORT jint DP(native_1resume)(JNIEnv *env, jclass cls, jlong ctx) {
	Player *p = P(ctx);
	if (p->paused) { p->since = now_ms(); p->paused = 0; }
	return 0;
}
