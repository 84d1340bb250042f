/*
 * libshironative: the native side of every Java method declared `native` in the mod.
 * Linux only; CPU-specific parts are under #if for x86-64 and Arm.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <sched.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <linux/perf_event.h>
#include <sys/mman.h>
#include <sys/resource.h>
#include <sys/syscall.h>

#define JNI_FN(cls, name) JNICALL Java_com_tornelio_shiro_##cls##_##name
#define MATH_FN(name) JNI_FN(natives_UltraMathAccelClientBridge_00024UltraMathAccel, name)
#define OFFLOAD_FN(name) JNI_FN(natives_JNIOffloadClientBridge_00024JNIOffload, name)

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

static int cpu_has_avx(void) {
#if defined(__x86_64__) || defined(__i386__)
    __builtin_cpu_init();
    return __builtin_cpu_supports("avx") ? 1 : 0;
#else
    return 0;
#endif
}

/* ---------------------------------------------------------------- MemOps */

JNIEXPORT void JNI_FN(natives_MemOps, fastZero)(JNIEnv *env, jclass c, jobject buf, jint length) {
    void *addr = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (!addr) {
        throw_new(env, "java/lang/IllegalArgumentException", "fastZero needs a direct buffer");
        return;
    }
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    jlong n = length < 0 ? 0 : (length < cap ? length : cap);
    memset(addr, 0, (size_t) n);
}

/* ------------------------------------------------------- NativeAllocator */

static void *aligned_alloc_or_null(jlong size, jint alignment) {
    void *p = NULL;
    if (size <= 0 || posix_memalign(&p, (size_t) alignment, (size_t) size) != 0) return NULL;
    return p;
}

JNIEXPORT jlong JNI_FN(natives_NativeAllocator, malloc)(JNIEnv *env, jclass c, jlong size) {
    return (jlong) (intptr_t) malloc((size_t) size);
}

JNIEXPORT void JNI_FN(natives_NativeAllocator, free)(JNIEnv *env, jclass c, jlong ptr) {
    free((void *) (intptr_t) ptr);
}

JNIEXPORT void JNI_FN(natives_NativeAllocator, memset)(JNIEnv *env, jclass c, jlong ptr, jbyte value, jlong size) {
    if (ptr) memset((void *) (intptr_t) ptr, value, (size_t) size);
}

JNIEXPORT jlong JNI_FN(natives_NativeAllocator, alignedMalloc)(JNIEnv *env, jclass c, jlong size, jint alignment) {
    return (jlong) (intptr_t) aligned_alloc_or_null(size, alignment);
}

JNIEXPORT void JNI_FN(natives_NativeAllocator, alignedFree)(JNIEnv *env, jclass c, jlong ptr) {
    free((void *) (intptr_t) ptr);
}

JNIEXPORT jobject JNI_FN(natives_NativeAllocator, allocateAlignedDirectBuffer)(JNIEnv *env, jclass c, jlong size, jint alignment) {
    void *p = aligned_alloc_or_null(size, alignment);
    if (!p) return NULL;
    jobject buf = (*env)->NewDirectByteBuffer(env, p, size);
    if (!buf) free(p);
    return buf;
}

JNIEXPORT void JNI_FN(natives_NativeAllocator, freeDirectBufferMemory)(JNIEnv *env, jclass c, jobject buf) {
    if (buf) free((*env)->GetDirectBufferAddress(env, buf));
}

/* ------------------------------------------------------- ShiroDumpNative */

/* Copies the number after `key` in a /proc file into out; "?" when absent. */
static void proc_field(const char *path, const char *key, char *out, size_t outlen) {
    char line[256];
    FILE *f = fopen(path, "r");
    snprintf(out, outlen, "?");
    if (!f) return;
    size_t klen = strlen(key);
    while (fgets(line, sizeof line, f)) {
        if (strncmp(line, key, klen) == 0) {
            char *v = line + klen;
            while (*v == ' ' || *v == '\t') v++;
            v[strcspn(v, "\n")] = 0;
            snprintf(out, outlen, "%s", v);
            break;
        }
    }
    fclose(f);
}

JNIEXPORT jstring JNI_FN(natives_ShiroDumpNative, nativeDiagnostics)(JNIEnv *env, jclass c) {
    char total[64], avail[64], rss[64], threads[64], out[1024];
    double load[3] = {-1, -1, -1};
    proc_field("/proc/meminfo", "MemTotal:", total, sizeof total);
    proc_field("/proc/meminfo", "MemAvailable:", avail, sizeof avail);
    proc_field("/proc/self/status", "VmRSS:", rss, sizeof rss);
    proc_field("/proc/self/status", "Threads:", threads, sizeof threads);
    getloadavg(load, 3);
    snprintf(out, sizeof out,
             "PID: %d\nOnline CPUs: %ld\nPage size: %ld bytes\nPhysical memory: %s total, %s available\n"
             "Process RSS: %s\nProcess threads: %s\nLoad average: %.2f %.2f %.2f",
             (int) getpid(), sysconf(_SC_NPROCESSORS_ONLN), sysconf(_SC_PAGESIZE), total, avail,
             rss, threads, load[0], load[1], load[2]);
    return (*env)->NewStringUTF(env, out);
}

/* --------------------------------------------------- ShiroSafeNativeUtils */

JNIEXPORT jlong JNI_FN(natives_ShiroSafeNativeUtils, allocAligned)(JNIEnv *env, jclass c, jlong size, jint alignment) {
    return (jlong) (intptr_t) aligned_alloc_or_null(size, alignment);
}

JNIEXPORT void JNI_FN(natives_ShiroSafeNativeUtils, freeAligned)(JNIEnv *env, jclass c, jlong ptr) {
    free((void *) (intptr_t) ptr);
}

JNIEXPORT void JNI_FN(natives_ShiroSafeNativeUtils, memcpyFast)(JNIEnv *env, jclass c, jlong dst, jlong src, jlong size) {
    if (dst && src && size > 0) memcpy((void *) (intptr_t) dst, (const void *) (intptr_t) src, (size_t) size);
}

JNIEXPORT void JNI_FN(natives_ShiroSafeNativeUtils, memZero)(JNIEnv *env, jclass c, jlong ptr, jlong size) {
    if (ptr && size > 0) memset((void *) (intptr_t) ptr, 0, (size_t) size);
}

JNIEXPORT void JNI_FN(natives_ShiroSafeNativeUtils, prefetch)(JNIEnv *env, jclass c, jlong ptr) {
    __builtin_prefetch((const void *) (intptr_t) ptr);
}

static void cpu_pause(void) {
#if defined(__x86_64__) || defined(__i386__)
    __builtin_ia32_pause();
#elif defined(__aarch64__) || defined(__arm__)
    __asm__ __volatile__("yield");
#endif
}

JNIEXPORT void JNI_FN(natives_ShiroSafeNativeUtils, spinPause)(JNIEnv *env, jclass c) {
    cpu_pause();
}

JNIEXPORT void JNI_FN(natives_ShiroSafeNativeUtils, threadYield)(JNIEnv *env, jclass c, jint nanos) {
    if (nanos <= 0) {
        sched_yield();
        return;
    }
    struct timespec ts = { nanos / 1000000000, nanos % 1000000000 };
    nanosleep(&ts, NULL);
}

JNIEXPORT jlong JNI_FN(natives_ShiroSafeNativeUtils, nanoTime)(JNIEnv *env, jclass c) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* ---------------------------------------------------- ShiroUltraLowLevel */

#define CACHE_LINE 64

static int buffer_region(JNIEnv *env, jobject buf, unsigned char **addr, size_t *len) {
    if (!buf) return 0;
    *addr = (*env)->GetDirectBufferAddress(env, buf);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
    *len = cap > 0 ? (size_t) cap : 0;
    return *addr != NULL && *len > 0;
}

JNIEXPORT void JNI_FN(natives_ShiroUltraLowLevel, touchHotPages)(JNIEnv *env, jclass c, jobject buf) {
    unsigned char *p;
    size_t len, page = (size_t) sysconf(_SC_PAGESIZE);
    if (!buffer_region(env, buf, &p, &len)) return;
    volatile unsigned char *v = p;
    for (size_t i = 0; i < len; i += page) v[i] = v[i];
}

JNIEXPORT void JNI_FN(natives_ShiroUltraLowLevel, prefaultRegion)(JNIEnv *env, jclass c, jobject buf) {
    unsigned char *p;
    size_t len, page = (size_t) sysconf(_SC_PAGESIZE);
    if (!buffer_region(env, buf, &p, &len)) return;
    uintptr_t start = (uintptr_t) p & ~(uintptr_t) (page - 1);
    madvise((void *) start, len + ((uintptr_t) p - start), MADV_WILLNEED);
}

JNIEXPORT void JNI_FN(natives_ShiroUltraLowLevel, cacheHints)(JNIEnv *env, jclass c, jobject buf) {
    unsigned char *p;
    size_t len;
    if (!buffer_region(env, buf, &p, &len)) return;
    for (size_t i = 0; i < len; i += CACHE_LINE) __builtin_prefetch(p + i);
}

JNIEXPORT void JNI_FN(natives_ShiroUltraLowLevel, primerPredictors)(JNIEnv *env, jclass c) {
    volatile unsigned sink = 0;
    unsigned x = 2463534242u;
    for (int i = 0; i < 4096; i++) {
        x ^= x << 13; x ^= x >> 17; x ^= x << 5;
        if (x & 1) sink += i; else if (x & 2) sink ^= x; else sink -= 1;
    }
}

static int affinity_all_online(void) {
    cpu_set_t set;
    CPU_ZERO(&set);
    long n = sysconf(_SC_NPROCESSORS_ONLN);
    for (long i = 0; i < n && i < CPU_SETSIZE; i++) CPU_SET(i, &set);
    return sched_setaffinity(0, sizeof set, &set);
}

JNIEXPORT void JNI_FN(natives_ShiroUltraLowLevel, rebalanceThreads)(JNIEnv *env, jclass c) {
    affinity_all_online();
}

/* -2: not opened yet in this thread, -1: refused by the kernel */
static __thread int perf_fd = -2;

JNIEXPORT jlongArray JNI_FN(natives_ShiroUltraLowLevel, readPerfCounters)(JNIEnv *env, jclass c) {
    if (perf_fd == -2) {
        struct perf_event_attr attr;
        memset(&attr, 0, sizeof attr);
        attr.size = sizeof attr;
        attr.type = PERF_TYPE_HARDWARE;
        attr.config = PERF_COUNT_HW_CACHE_MISSES;
        attr.exclude_kernel = 1;
        attr.exclude_hv = 1;
        perf_fd = (int) syscall(SYS_perf_event_open, &attr, 0, -1, -1, 0);
        if (perf_fd < 0) perf_fd = -1;
    }
    uint64_t count;
    if (perf_fd < 0 || read(perf_fd, &count, sizeof count) != sizeof count) return NULL;
    jlongArray out = (*env)->NewLongArray(env, 1);
    if (out) {
        jlong v = (jlong) count;
        (*env)->SetLongArrayRegion(env, out, 0, 1, &v);
    }
    return out;
}

/* ----------------------------------------------------------- CPU features */

JNIEXPORT jboolean JNI_FN(cpu_CPUFeatureFlags, supportsAVX)(JNIEnv *env, jclass c) {
    return cpu_has_avx() ? JNI_TRUE : JNI_FALSE;
}

/* --------------------------------------------------------- UltraMathAccel */

/* Throws and returns 1 when length is negative or longer than the array. */
static int bad_length(JNIEnv *env, jint length, jarray a) {
    if (!a) {
        throw_new(env, "java/lang/NullPointerException", "array is null");
        return 1;
    }
    if (length < 0 || length > (*env)->GetArrayLength(env, a)) {
        throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "length exceeds the array");
        return 1;
    }
    return 0;
}

JNIEXPORT jfloat MATH_FN(nativeFastSqrtF)(JNIEnv *env, jclass c, jfloat x) { return sqrtf(x); }
JNIEXPORT jdouble MATH_FN(nativeFastSinD)(JNIEnv *env, jclass c, jdouble x) { return sin(x); }
JNIEXPORT jdouble MATH_FN(nativeFastCosD)(JNIEnv *env, jclass c, jdouble x) { return cos(x); }
JNIEXPORT jint MATH_FN(nativeHasAVX)(JNIEnv *env, jclass c) { return cpu_has_avx(); }

JNIEXPORT void MATH_FN(nativeVectorAdd)(JNIEnv *env, jclass c, jfloatArray a, jfloatArray b, jfloatArray out, jint length) {
    if (bad_length(env, length, a) || bad_length(env, length, b) || bad_length(env, length, out)) return;
    jfloat *pa = (*env)->GetFloatArrayElements(env, a, NULL);
    jfloat *pb = (*env)->GetFloatArrayElements(env, b, NULL);
    jfloat *po = (*env)->GetFloatArrayElements(env, out, NULL);
    for (jint i = 0; i < length; i++) po[i] = pa[i] + pb[i];
    (*env)->ReleaseFloatArrayElements(env, a, pa, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, b, pb, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, out, po, 0);
}

JNIEXPORT void MATH_FN(nativePhysicsIntegrate)(JNIEnv *env, jclass c, jfloatArray pos, jfloatArray vel, jfloatArray acc, jfloat dt, jint length) {
    if (bad_length(env, length, pos) || bad_length(env, length, vel) || bad_length(env, length, acc)) return;
    jfloat *pp = (*env)->GetFloatArrayElements(env, pos, NULL);
    jfloat *pv = (*env)->GetFloatArrayElements(env, vel, NULL);
    jfloat *pa = (*env)->GetFloatArrayElements(env, acc, NULL);
    for (jint i = 0; i < length; i++) {
        pv[i] += pa[i] * dt;
        pp[i] += pv[i] * dt;
    }
    (*env)->ReleaseFloatArrayElements(env, acc, pa, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, vel, pv, 0);
    (*env)->ReleaseFloatArrayElements(env, pos, pp, 0);
}

JNIEXPORT jfloat MATH_FN(nativeDotProduct)(JNIEnv *env, jclass c, jfloatArray a, jfloatArray b, jint length) {
    if (bad_length(env, length, a) || bad_length(env, length, b)) return 0;
    jfloat *pa = (*env)->GetFloatArrayElements(env, a, NULL);
    jfloat *pb = (*env)->GetFloatArrayElements(env, b, NULL);
    jfloat sum = 0;
    for (jint i = 0; i < length; i++) sum += pa[i] * pb[i];
    (*env)->ReleaseFloatArrayElements(env, a, pa, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, b, pb, JNI_ABORT);
    return sum;
}

JNIEXPORT void MATH_FN(nativeMatrixVectorMul)(JNIEnv *env, jclass c, jfloatArray matrix, jfloatArray vector, jfloatArray out, jint rows, jint cols) {
    if (rows < 0 || cols < 0 || (jlong) rows * cols > INT32_MAX) {
        throw_new(env, "java/lang/IllegalArgumentException", "bad matrix size");
        return;
    }
    if (bad_length(env, rows * cols, matrix) || bad_length(env, cols, vector) || bad_length(env, rows, out)) return;
    jfloat *pm = (*env)->GetFloatArrayElements(env, matrix, NULL);
    jfloat *pv = (*env)->GetFloatArrayElements(env, vector, NULL);
    jfloat *po = (*env)->GetFloatArrayElements(env, out, NULL);
    for (jint r = 0; r < rows; r++) {
        jfloat sum = 0;
        for (jint k = 0; k < cols; k++) sum += pm[(jlong) r * cols + k] * pv[k];
        po[r] = sum;
    }
    (*env)->ReleaseFloatArrayElements(env, matrix, pm, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, vector, pv, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, out, po, 0);
}

JNIEXPORT jfloatArray MATH_FN(nativeFastSqrtArray)(JNIEnv *env, jclass c, jfloatArray input) {
    if (bad_length(env, 0, input)) return NULL;
    jsize n = (*env)->GetArrayLength(env, input);
    jfloatArray out = (*env)->NewFloatArray(env, n);
    if (!out) return NULL;
    jfloat *pi = (*env)->GetFloatArrayElements(env, input, NULL);
    jfloat *po = (*env)->GetFloatArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++) po[i] = sqrtf(pi[i]);
    (*env)->ReleaseFloatArrayElements(env, input, pi, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, out, po, 0);
    return out;
}

static jfloatArray map_doubles(JNIEnv *env, jdoubleArray input, double (*fn)(double)) {
    if (bad_length(env, 0, input)) return NULL;
    jsize n = (*env)->GetArrayLength(env, input);
    jfloatArray out = (*env)->NewFloatArray(env, n);
    if (!out) return NULL;
    jdouble *pi = (*env)->GetDoubleArrayElements(env, input, NULL);
    jfloat *po = (*env)->GetFloatArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++) po[i] = (jfloat) fn(pi[i]);
    (*env)->ReleaseDoubleArrayElements(env, input, pi, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, out, po, 0);
    return out;
}

JNIEXPORT jfloatArray MATH_FN(nativeFastSinArray)(JNIEnv *env, jclass c, jdoubleArray input) { return map_doubles(env, input, sin); }
JNIEXPORT jfloatArray MATH_FN(nativeFastCosArray)(JNIEnv *env, jclass c, jdoubleArray input) { return map_doubles(env, input, cos); }

/* ------------------------------------------------------------- JNIOffload */

#define OFFLOAD_THREADS 4

JNIEXPORT void OFFLOAD_FN(nativeMemoryAllocator)(JNIEnv *env, jclass c) {
    size_t n = 1 << 20;
    unsigned char *block = malloc(n);
    if (!block) {
        printf("[JNIOffload] nativeMemoryAllocator: allocation of %zu bytes failed\n", n);
        fflush(stdout);
        return;
    }
    for (size_t i = 0; i < n; i++) block[i] = (unsigned char) (i * 31);
    size_t bad = 0;
    for (size_t i = 0; i < n; i++) bad += block[i] != (unsigned char) (i * 31);
    free(block);
    printf("[JNIOffload] nativeMemoryAllocator: %zu bytes allocated, filled, verified (%zu mismatches) and freed\n", n, bad);
    fflush(stdout);
}

static pthread_mutex_t counter_lock = PTHREAD_MUTEX_INITIALIZER;
static long shared_counter;

static void *raise_counter(void *arg) {
    for (int i = 0; i < 10000; i++) {
        pthread_mutex_lock(&counter_lock);
        shared_counter++;
        pthread_mutex_unlock(&counter_lock);
    }
    return NULL;
}

JNIEXPORT void OFFLOAD_FN(threadSafeOperation)(JNIEnv *env, jclass c) {
    pthread_t t[OFFLOAD_THREADS];
    int started = 0;
    pthread_mutex_lock(&counter_lock);
    shared_counter = 0;
    pthread_mutex_unlock(&counter_lock);
    for (int i = 0; i < OFFLOAD_THREADS; i++)
        if (pthread_create(&t[started], NULL, raise_counter, NULL) == 0) started++;
    for (int i = 0; i < started; i++) pthread_join(t[i], NULL);
    printf("[JNIOffload] threadSafeOperation: %d threads raised the guarded counter to %ld\n", started, shared_counter);
    fflush(stdout);
}

struct sum_part { long long from, to, sum; };

static void *sum_range(void *arg) {
    struct sum_part *p = arg;
    p->sum = 0;
    for (long long i = p->from; i < p->to; i++) p->sum += i;
    return NULL;
}

JNIEXPORT void OFFLOAD_FN(threadPoolOperation)(JNIEnv *env, jclass c) {
    const long long n = 1000000;
    struct sum_part parts[OFFLOAD_THREADS];
    pthread_t t[OFFLOAD_THREADS];
    long long total = 0;
    for (int i = 0; i < OFFLOAD_THREADS; i++) {
        parts[i].from = 1 + n * i / OFFLOAD_THREADS;
        parts[i].to = 1 + n * (i + 1) / OFFLOAD_THREADS;
        if (pthread_create(&t[i], NULL, sum_range, &parts[i]) != 0) {
            sum_range(&parts[i]);
            t[i] = 0;
        }
    }
    for (int i = 0; i < OFFLOAD_THREADS; i++) {
        if (t[i]) pthread_join(t[i], NULL);
        total += parts[i].sum;
    }
    printf("[JNIOffload] threadPoolOperation: sum of 1..%lld over %d workers = %lld\n", n, OFFLOAD_THREADS, total);
    fflush(stdout);
}

JNIEXPORT void OFFLOAD_FN(nativeMatrixMultiplySIMD)(JNIEnv *env, jclass c) {
    enum { N = 16 };
    float a[N][N], b[N][N], r[N][N];
    for (int i = 0; i < N; i++)
        for (int j = 0; j < N; j++) {
            a[i][j] = (float) (i + j) / N;
            b[i][j] = (float) (i - j) / N;
            r[i][j] = 0;
        }
    for (int i = 0; i < N; i++)
        for (int k = 0; k < N; k++)
            for (int j = 0; j < N; j++) r[i][j] += a[i][k] * b[k][j];
    double checksum = 0;
    for (int i = 0; i < N; i++)
        for (int j = 0; j < N; j++) checksum += r[i][j];
    printf("[JNIOffload] nativeMatrixMultiplySIMD: %dx%d product checksum = %.4f\n", N, N, checksum);
    fflush(stdout);
}

JNIEXPORT void OFFLOAD_FN(checkCPUFeatures)(JNIEnv *env, jclass c) {
    char found[128] = "";
#if defined(__x86_64__) || defined(__i386__)
    __builtin_cpu_init();
    if (__builtin_cpu_supports("sse2")) strcat(found, " sse2");
    if (__builtin_cpu_supports("sse4.2")) strcat(found, " sse4.2");
    if (__builtin_cpu_supports("avx")) strcat(found, " avx");
    if (__builtin_cpu_supports("avx2")) strcat(found, " avx2");
    if (__builtin_cpu_supports("fma")) strcat(found, " fma");
#elif defined(__aarch64__)
    strcat(found, " asimd");
#endif
    printf("[JNIOffload] checkCPUFeatures:%s\n", found[0] ? found : " none detected");
    fflush(stdout);
}

JNIEXPORT void OFFLOAD_FN(trackCPUUsage)(JNIEnv *env, jclass c) {
    struct rusage ru;
    if (getrusage(RUSAGE_SELF, &ru) != 0) return;
    printf("[JNIOffload] trackCPUUsage: user %ld.%03lds, system %ld.%03lds\n",
           (long) ru.ru_utime.tv_sec, (long) ru.ru_utime.tv_usec / 1000,
           (long) ru.ru_stime.tv_sec, (long) ru.ru_stime.tv_usec / 1000);
    fflush(stdout);
}

/* ------------------------------------------------ ThreadAffinityController */

JNIEXPORT jboolean JNI_FN(os_ThreadAffinityController, nativeSetCurrentThreadAffinity)(JNIEnv *env, jclass c, jlong mask) {
    if (mask == 0) return JNI_TRUE;
    cpu_set_t set;
    CPU_ZERO(&set);
    for (int i = 0; i < 64; i++)
        if ((uint64_t) mask & (1ULL << i)) CPU_SET(i, &set);
    return sched_setaffinity(0, sizeof set, &set) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNI_FN(os_ThreadAffinityController, nativeSetCurrentThreadScheduling)(JNIEnv *env, jclass c, jint policy, jint priority) {
    struct sched_param param = { .sched_priority = priority };
    return sched_setscheduler(0, policy, &param) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------ ThreadStackManager */

static JavaVM *stack_vm;

static void *run_on_native_stack(void *arg) {
    jobject runnable = arg;
    JNIEnv *env;
    JavaVMAttachArgs attach = { JNI_VERSION_1_8, "shiro-native-stack", NULL };
    if ((*stack_vm)->AttachCurrentThreadAsDaemon(stack_vm, (void **) &env, &attach) != JNI_OK) return NULL;
    jclass cls = (*env)->GetObjectClass(env, runnable);
    jmethodID run = (*env)->GetMethodID(env, cls, "run", "()V");
    if (run) (*env)->CallVoidMethod(env, runnable, run);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*env)->DeleteGlobalRef(env, runnable);
    (*stack_vm)->DetachCurrentThread(stack_vm);
    return NULL;
}

JNIEXPORT jlong JNI_FN(os_ThreadStackManager, nativeCreateThreadWithStack)(JNIEnv *env, jclass c, jobject runnable, jlong stackSize) {
    if (!stack_vm && (*env)->GetJavaVM(env, &stack_vm) != 0) return 0;
    jobject ref = (*env)->NewGlobalRef(env, runnable);
    if (!ref) return 0;
    pthread_attr_t attr;
    pthread_t thread;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int rc = pthread_attr_setstacksize(&attr, (size_t) stackSize);
    if (rc == 0) rc = pthread_create(&thread, &attr, run_on_native_stack, ref);
    pthread_attr_destroy(&attr);
    if (rc != 0) {
        (*env)->DeleteGlobalRef(env, ref);
        return 0;
    }
    jlong handle = (jlong) (thread & INT64_MAX);
    return handle > 0 ? handle : 1;
}

JNIEXPORT jlong JNI_FN(os_ThreadStackManager, nativeGetCurrentThreadStackSize)(JNIEnv *env, jclass c) {
    pthread_attr_t attr;
    size_t size = 0;
    if (pthread_getattr_np(pthread_self(), &attr) != 0) return -1;
    pthread_attr_getstacksize(&attr, &size);
    pthread_attr_destroy(&attr);
    return (jlong) size;
}

/* ----------------------------------------------------- LowLevelCoreBooster */

JNIEXPORT void JNI_FN(os_low_LowLevelCoreBooster, ignite)(JNIEnv *env, jclass c) {
    errno = 0;
    int before = getpriority(PRIO_PROCESS, 0);
    if (before == -1 && errno != 0) {
        printf("[Shiro-Low] Could not read the scheduling priority: %s\n", strerror(errno));
    } else if (setpriority(PRIO_PROCESS, 0, before - 5) != 0) {
        printf("[Shiro-Low] Could not raise the scheduling priority from nice %d: %s\n", before, strerror(errno));
    } else {
        printf("[Shiro-Low] Scheduling priority raised: nice %d -> %d\n", before, getpriority(PRIO_PROCESS, 0));
    }
    fflush(stdout);
}
