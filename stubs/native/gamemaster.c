/*
 * Stand-in for libgamemaster.so, the accelerator's native engine, which is not part of this
 * project. It provides the JNI function of every native method of com.dalvolin.vpn.VPNJni and
 * keeps what it is told: the node list, the supported uid list, the proxy mode and the values set
 * by key. init, setMode, startProxy and isNodeAlreadyDetected answer from that state. It relays
 * no traffic: proxyLoop waits a short while and returns, so VPNManager's queue keeps running.
 * Whenever its state has changed, proxyLoop hands a "name=value" dump of it to
 * VPNJni.saveToFile("engine.log", ...), the way the engine saves its logs.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define PROXY_MODE_VPN 0
#define PROXY_MODE_SDK 2
#define KEY_NETWORK_STATE 1
#define KEY_LOG_LEVEL 2
#define KEY_GAME_SERVER_IP 16
#define MAX_KEY 32
#define LOOP_WAIT_US 150000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialised;
static int mode = -1;
static int started;
static int proxy_port, http_port;
static int udp_cache_clears;
static char *imsi, *nodelist, *uidlist, *hook;
static char *values[MAX_KEY];	/* values by key, as text */
static int dirty;

/* Copies a Java byte array into a new NUL-terminated string ("" for null). */
static char *copy_bytes(JNIEnv *env, jbyteArray a) {
	jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
	char *s = malloc(n + 1);
	if (n > 0)
		(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) s);
	s[n] = 0;
	return s;
}

static void replace(char **field, char *s) {
	free(*field);
	*field = s;
	dirty = 1;
}

static void set_value(int key, char *s) {
	if (key < 0 || key >= MAX_KEY) {
		free(s);
		return;
	}
	replace(&values[key], s);
}

static char *int_text(int v) {
	char *s = malloc(16);
	snprintf(s, 16, "%d", v);
	return s;
}

/* Number of "group:ip" entries in a comma-separated node list. */
static int node_count(const char *list) {
	int count = 0;
	const char *p = list;
	while (p != NULL && *p) {
		const char *end = strchr(p, ',');
		size_t len = end ? (size_t) (end - p) : strlen(p);
		const char *colon = memchr(p, ':', len);
		if (colon != NULL && colon > p && colon < p + len - 1)
			count++;
		p = end ? end + 1 : NULL;
	}
	return count;
}

/* Whether the "uid:package:x:y," list holds an entry for uid. */
static int uid_supported(const char *list, int uid) {
	const char *p = list;
	while (p != NULL && *p) {
		char *stop;
		long v = strtol(p, &stop, 10);
		if (stop != p && *stop == ':' && v == uid)
			return 1;
		p = strchr(p, ',');
		if (p)
			p++;
	}
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_dalvolin_vpn_VPNJni_init(JNIEnv *env, jclass c, jint proxypt, jint httppt,
		jbyteArray jimsi, jbyteArray jnodelist, jint loglevel, jint netstate, jbyteArray hookid) {
	pthread_mutex_lock(&lock);
	proxy_port = proxypt;
	http_port = httppt;
	replace(&imsi, copy_bytes(env, jimsi));
	replace(&nodelist, copy_bytes(env, jnodelist));
	replace(&hook, copy_bytes(env, hookid));
	set_value(KEY_LOG_LEVEL, int_text(loglevel));
	set_value(KEY_NETWORK_STATE, int_text(netstate));
	initialised = node_count(nodelist) > 0;
	jboolean ok = initialised ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_dalvolin_vpn_VPNJni_setNodelist(JNIEnv *env, jclass c, jbyteArray list) {
	char *s = copy_bytes(env, list);
	if (node_count(s) == 0) {
		free(s);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&lock);
	replace(&nodelist, s);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dalvolin_vpn_VPNJni_setSupportUid(JNIEnv *env, jclass c, jbyteArray list) {
	pthread_mutex_lock(&lock);
	replace(&uidlist, copy_bytes(env, list));
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dalvolin_vpn_VPNJni_addSupportUid(JNIEnv *env, jclass c, jbyteArray list) {
	char *add = copy_bytes(env, list);
	pthread_mutex_lock(&lock);
	size_t have = uidlist ? strlen(uidlist) : 0;
	char *s = malloc(have + strlen(add) + 1);
	memcpy(s, uidlist ? uidlist : "", have);
	strcpy(s + have, add);
	replace(&uidlist, s);
	pthread_mutex_unlock(&lock);
	free(add);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dalvolin_vpn_VPNJni_setMode(JNIEnv *env, jclass c, jint m) {
	if (m < PROXY_MODE_VPN || m > PROXY_MODE_SDK)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	mode = m;
	dirty = 1;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

/* Starts once initialised and given a mode; VPN mode also needs the VPN's file descriptor. */
JNIEXPORT jboolean JNICALL Java_com_dalvolin_vpn_VPNJni_startProxy(JNIEnv *env, jclass c, jint vpnfd) {
	pthread_mutex_lock(&lock);
	if (initialised && mode >= 0 && (mode != PROXY_MODE_VPN || vpnfd > 0)) {
		started = 1;
		dirty = 1;
	}
	jboolean ok = started ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT void JNICALL Java_com_dalvolin_vpn_VPNJni_setIntValue(JNIEnv *env, jclass c, jint key, jint v) {
	pthread_mutex_lock(&lock);
	set_value(key, int_text(v));
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dalvolin_vpn_VPNJni_setBoolValue(JNIEnv *env, jclass c, jint key, jboolean v) {
	pthread_mutex_lock(&lock);
	set_value(key, int_text(v ? 1 : 0));
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dalvolin_vpn_VPNJni_setStrValue(JNIEnv *env, jclass c, jint key, jbyteArray v) {
	char *s = copy_bytes(env, v);
	pthread_mutex_lock(&lock);
	set_value(key, s);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dalvolin_vpn_VPNJni_stopProxy(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	started = 0;
	dirty = 1;
	pthread_mutex_unlock(&lock);
}

/* SOCKET_STATE_OK once initialised, SOCKET_STATE_INVALID before. */
JNIEXPORT jint JNICALL Java_com_dalvolin_vpn_VPNJni_checkSocketState(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	jint r = initialised ? 0 : -1;
	pthread_mutex_unlock(&lock);
	return r;
}

/* 0 while the network state last given is a connection, 1 when it is -1 (no network) or unknown. */
JNIEXPORT jint JNICALL Java_com_dalvolin_vpn_VPNJni_networkCheck(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	const char *net = values[KEY_NETWORK_STATE];
	jint r = (net != NULL && atoi(net) != -1) ? 0 : 1;
	pthread_mutex_unlock(&lock);
	return r;
}

/* A node counts as chosen for uid while the proxy runs with nodes, uid is supported and a game server IP is set. */
JNIEXPORT jboolean JNICALL Java_com_dalvolin_vpn_VPNJni_isNodeAlreadyDetected(JNIEnv *env, jclass c, jint uid) {
	pthread_mutex_lock(&lock);
	const char *ip = values[KEY_GAME_SERVER_IP];
	int r = started && node_count(nodelist) > 0 && uid_supported(uidlist, uid) && ip != NULL && *ip;
	pthread_mutex_unlock(&lock);
	return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dalvolin_vpn_VPNJni_clearUDPCache(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	udp_cache_clears++;
	dirty = 1;
	pthread_mutex_unlock(&lock);
}

static void append(char **buf, size_t *len, size_t *cap, const char *fmt, ...) {
	va_list ap;
	for (;;) {
		va_start(ap, fmt);
		int n = vsnprintf(*buf + *len, *cap - *len, fmt, ap);
		va_end(ap);
		if (n < 0)
			return;
		if (*len + n < *cap) {
			*len += n;
			return;
		}
		*cap = (*len + n + 1) * 2;
		*buf = realloc(*buf, *cap);
	}
}

/* The state as "name=value" lines. */
static char *dump_state(void) {
	size_t len = 0, cap = 1024;
	char *buf = malloc(cap);
	buf[0] = 0;
	append(&buf, &len, &cap, "initialised=%d\nmode=%d\nstarted=%d\nproxy_port=%d\nhttp_port=%d\n",
			initialised, mode, started, proxy_port, http_port);
	append(&buf, &len, &cap, "nodes=%d\nuids=%s\nimsi=%s\nhook=%s\nudp_cache_clears=%d\n",
			node_count(nodelist), uidlist ? uidlist : "", imsi ? imsi : "", hook ? hook : "", udp_cache_clears);
	for (int key = 0; key < MAX_KEY; key++) {
		if (values[key] != NULL)
			append(&buf, &len, &cap, "value.%d=%s\n", key, values[key]);
	}
	return buf;
}

/* The event loop's turn: waits a short while, saves the state if it changed, and returns. */
JNIEXPORT jint JNICALL Java_com_dalvolin_vpn_VPNJni_proxyLoop(JNIEnv *env, jclass c) {
	usleep(LOOP_WAIT_US);
	char *text = NULL;
	pthread_mutex_lock(&lock);
	if (dirty) {
		dirty = 0;
		text = dump_state();
	}
	pthread_mutex_unlock(&lock);
	if (text != NULL) {
		jmethodID save = (*env)->GetStaticMethodID(env, c, "saveToFile", "(Ljava/lang/String;Ljava/lang/String;)V");
		if (save != NULL) {
			jstring name = (*env)->NewStringUTF(env, "engine.log");
			jstring data = (*env)->NewStringUTF(env, text);
			(*env)->CallStaticVoidMethod(env, c, save, name, data);
			(*env)->DeleteLocalRef(env, name);
			(*env)->DeleteLocalRef(env, data);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		free(text);
	}
	return 0;
}
