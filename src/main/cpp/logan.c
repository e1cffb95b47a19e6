/*
 * logan-android-sdk: the native layer behind RzLoganImp. It stores log records, one a line, in
 * files under the config's fileDir, encrypts them when asked, and uploads the stored files through
 * RzOkHttpFactory.createHttpInstance().postFileSync(...), on request and periodically.
 */
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include <openssl/evp.h>
#include <openssl/rand.h>

/* ErrorCode.Native_Error */
#define NO_NATIVE_INITIAL   (-10001)
#define UPLOAD_NO_FILE      (-1001)
#define NATIVE_RELEASED     (-1004)
#define LOG_LENGTH_TOO_LONG (-1005)
#define UPLOAD_OVERTIME     (-3002)
#define IN_UPLOADING        (-4000)
/* ErrorCode.CODE_ERROR, for an exception that postFileSync lets through */
#define CODE_ERROR          (-5008)

/* Upload rate handed to postFileSync, in KB/s. */
#define UPLOAD_RATE_KB 512
#define FILE_SUFFIX ".log"

typedef struct logan {
    char *dir;
    char *address;
    char *device_id;
    int encrypt;
    int upload;
    int delete_after_upload;
    long interval_ms;
    long max_size;
    unsigned char key[16];

    FILE *file;
    long file_size;
    long long last_stamp;
    int released;
    int uploading;
    pthread_cond_t wake;
    struct logan *next;
} logan_t;

typedef struct {
    logan_t *logan;
    jobject callback;   /* global ref, NULL for the periodic upload */
} upload_job_t;

static JavaVM *g_vm;
/* Guards the list of loggers and every logger's state. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
/* Loggers that initNative gave; a released one stays here and answers NATIVE_RELEASED. */
static logan_t *g_loggers;

static jclass g_factory_class;
static jmethodID g_create_http;
static jmethodID g_post_file_sync;
static jmethodID g_result_callback;
static jmethodID g_get_bytes;
static jstring g_utf8;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (void) reserved;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;

    jclass factory = (*env)->FindClass(env, "com/evrefen/android/logan/java/impl/RzOkHttpFactory");
    jclass http = (*env)->FindClass(env, "com/evrefen/android/logan/java/http/OkHttpUtils");
    jclass callback = (*env)->FindClass(env, "com/evrefen/android/logan/java/callback/UploadCallback");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    if (!factory || !http || !callback || !string) return JNI_ERR;

    g_factory_class = (*env)->NewGlobalRef(env, factory);
    g_create_http = (*env)->GetStaticMethodID(env, factory, "createHttpInstance",
                                              "()Lcom/evrefen/android/logan/java/http/OkHttpUtils;");
    g_post_file_sync = (*env)->GetMethodID(env, http, "postFileSync", "(Ljava/lang/String;Ljava/lang/String;I)I");
    g_result_callback = (*env)->GetMethodID(env, callback, "resultCallback", "(I)V");
    g_get_bytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
    g_utf8 = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
    if (!g_create_http || !g_post_file_sync || !g_result_callback || !g_get_bytes) return JNI_ERR;
    return JNI_VERSION_1_6;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* The string's UTF-8 bytes, NUL-terminated, in malloc'd memory; *length gets their count. */
static char *utf8_of(JNIEnv *env, jstring value, long *length) {
    if (value == NULL) value = (*env)->NewStringUTF(env, "");
    jbyteArray bytes = (*env)->CallObjectMethod(env, value, g_get_bytes, g_utf8);
    jsize count = (*env)->GetArrayLength(env, bytes);
    char *text = malloc((size_t) count + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, count, (jbyte *) text);
    text[count] = '\0';
    (*env)->DeleteLocalRef(env, bytes);
    if (length) *length = count;
    return text;
}

static jmethodID getter(JNIEnv *env, jobject config, const char *name, const char *signature) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, config), name, signature);
}

static char *string_setting(JNIEnv *env, jobject config, const char *name, long *length) {
    jobject value = (*env)->CallObjectMethod(env, config, getter(env, config, name, "()Ljava/lang/String;"));
    return utf8_of(env, value, length);
}

static jint int_setting(JNIEnv *env, jobject config, const char *name) {
    return (*env)->CallIntMethod(env, config, getter(env, config, name, "()I"));
}

static jboolean flag_setting(JNIEnv *env, jobject config, const char *name) {
    return (*env)->CallBooleanMethod(env, config, getter(env, config, name, "()Z"));
}

static int make_dirs(const char *path) {
    char *copy = strdup(path);
    for (char *p = copy + 1; *p; p++) {
        if (*p != '/') continue;
        *p = '\0';
        if (mkdir(copy, 0700) != 0 && errno != EEXIST) break;
        *p = '/';
    }
    int result = mkdir(copy, 0700) == 0 || errno == EEXIST ? 0 : -1;
    free(copy);
    return result;
}

/* The logger behind a handle, or NULL when initNative never gave it. Call with g_lock held. */
static logan_t *find_logger(jlong handle) {
    for (logan_t *l = g_loggers; l; l = l->next) {
        if ((jlong) (intptr_t) l == handle) return l;
    }
    return NULL;
}

static void close_file(logan_t *l) {
    if (l->file) fclose(l->file);
    l->file = NULL;
    l->file_size = 0;
}

/* Starts a new file whose name, the creation time in ms, sorts after every earlier one. */
static int open_new_file(logan_t *l) {
    char path[4096];
    long long stamp = now_ms();
    if (stamp <= l->last_stamp) stamp = l->last_stamp + 1;
    close_file(l);
    for (;; stamp++) {
        snprintf(path, sizeof path, "%s/%013lld%s", l->dir, stamp, FILE_SUFFIX);
        l->file = fopen(path, "wx");
        if (l->file || errno != EEXIST) break;
    }
    l->last_stamp = stamp;
    return l->file ? 0 : -1;
}

/* Base64 of a random IV followed by the AES-128-CBC ciphertext of the record. */
static char *encrypt_line(const logan_t *l, const char *record, long length) {
    long plain_size = 16 + (length / 16 + 1) * 16;
    unsigned char *plain = malloc((size_t) plain_size);
    char *line = malloc((size_t) (4 * ((plain_size + 2) / 3) + 2));
    int out = 0, last = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    RAND_bytes(plain, 16);
    EVP_EncryptInit_ex(ctx, EVP_aes_128_cbc(), NULL, l->key, plain);
    EVP_EncryptUpdate(ctx, plain + 16, &out, (const unsigned char *) record, (int) length);
    EVP_EncryptFinal_ex(ctx, plain + 16 + out, &last);
    EVP_CIPHER_CTX_free(ctx);
    EVP_EncodeBlock((unsigned char *) line, plain, 16 + out + last);
    free(plain);
    return line;
}

static int by_name(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

/* The stored files' paths, oldest first. */
static char **list_files(const logan_t *l, int *count) {
    DIR *dir = opendir(l->dir);
    char **paths = NULL;
    size_t suffix = strlen(FILE_SUFFIX);
    struct dirent *entry;
    *count = 0;
    if (!dir) return NULL;
    while ((entry = readdir(dir)) != NULL) {
        size_t length = strlen(entry->d_name);
        if (length <= suffix || strcmp(entry->d_name + length - suffix, FILE_SUFFIX) != 0) continue;
        paths = realloc(paths, sizeof(char *) * (size_t) (*count + 1));
        paths[*count] = malloc(strlen(l->dir) + length + 2);
        sprintf(paths[*count], "%s/%s", l->dir, entry->d_name);
        (*count)++;
    }
    closedir(dir);
    qsort(paths, (size_t) *count, sizeof(char *), by_name);
    return paths;
}

static int is_released(logan_t *l) {
    pthread_mutex_lock(&g_lock);
    int released = l->released;
    pthread_mutex_unlock(&g_lock);
    return released;
}

/* One upload round; the caller has set l->uploading. */
static int upload_round(JNIEnv *env, logan_t *l) {
    long long start = now_ms();
    int count, code = 0;

    pthread_mutex_lock(&g_lock);
    close_file(l);
    pthread_mutex_unlock(&g_lock);

    char **paths = list_files(l, &count);
    if (count == 0) code = UPLOAD_NO_FILE;
    char *url = malloc(strlen(l->address) + strlen(l->device_id) + 11);
    sprintf(url, "%s?deviceId=%s", l->address, l->device_id);
    jstring jurl = (*env)->NewStringUTF(env, url);
    jobject http = count ? (*env)->CallStaticObjectMethod(env, g_factory_class, g_create_http) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        code = CODE_ERROR;
    }

    for (int i = 0; i < count && code == 0; i++) {
        if (is_released(l)) {
            code = NATIVE_RELEASED;
        } else if (now_ms() - start > l->interval_ms) {
            code = UPLOAD_OVERTIME;
        } else {
            jstring jpath = (*env)->NewStringUTF(env, paths[i]);
            code = (*env)->CallIntMethod(env, http, g_post_file_sync, jurl, jpath, UPLOAD_RATE_KB);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                code = CODE_ERROR;
            }
            (*env)->DeleteLocalRef(env, jpath);
            if (code == 0 && l->delete_after_upload) unlink(paths[i]);
        }
    }
    if (code != UPLOAD_NO_FILE && is_released(l)) code = NATIVE_RELEASED;

    for (int i = 0; i < count; i++) free(paths[i]);
    free(paths);
    free(url);
    (*env)->DeleteLocalRef(env, jurl);
    if (http) (*env)->DeleteLocalRef(env, http);
    return code;
}

static void report(JNIEnv *env, jobject callback, int code) {
    (*env)->CallVoidMethod(env, callback, g_result_callback, code);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

static void *upload_worker(void *arg) {
    upload_job_t *job = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    int code = upload_round(env, job->logan);
    pthread_mutex_lock(&g_lock);
    job->logan->uploading = 0;
    pthread_mutex_unlock(&g_lock);
    report(env, job->callback, code);
    (*env)->DeleteGlobalRef(env, job->callback);
    free(job);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Runs a round every interval_ms, skipping one while another upload runs, until release. */
static void *periodic_worker(void *arg) {
    logan_t *l = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    pthread_mutex_lock(&g_lock);
    while (!l->released) {
        long long due = now_ms() + l->interval_ms;
        struct timespec until = {(time_t) (due / 1000), (long) (due % 1000) * 1000000};
        while (!l->released && pthread_cond_timedwait(&l->wake, &g_lock, &until) != ETIMEDOUT) {}
        if (l->released || l->uploading) continue;
        l->uploading = 1;
        pthread_mutex_unlock(&g_lock);
        upload_round(env, l);
        pthread_mutex_lock(&g_lock);
        l->uploading = 0;
    }
    pthread_mutex_unlock(&g_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static int start_thread(void *(*run)(void *), void *arg) {
    pthread_t thread;
    if (pthread_create(&thread, NULL, run, arg) != 0) return -1;
    pthread_detach(thread);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_evrefen_android_logan_java_impl_RzLoganImp_initNative(JNIEnv *env, jobject self, jobject config) {
    (void) self;
    logan_t *l = calloc(1, sizeof(logan_t));
    long id_length;
    l->dir = string_setting(env, config, "getFileDir", NULL);
    l->address = string_setting(env, config, "getUploadAddress", NULL);
    l->encrypt = flag_setting(env, config, "isEncrypt");
    l->upload = flag_setting(env, config, "isUpload");
    l->delete_after_upload = flag_setting(env, config, "isDeleteAfterUpload");
    l->interval_ms = int_setting(env, config, "getUploadInternal");
    l->max_size = int_setting(env, config, "getFileMaxSize");
    l->device_id = string_setting(env, config, "getDeviceId", &id_length);
    EVP_Digest(l->device_id, (size_t) id_length, l->key, NULL, EVP_md5(), NULL);
    pthread_cond_init(&l->wake, NULL);

    if (make_dirs(l->dir) != 0) {
        free(l->dir);
        free(l->address);
        free(l->device_id);
        free(l);
        return 0;
    }
    pthread_mutex_lock(&g_lock);
    l->next = g_loggers;
    g_loggers = l;
    pthread_mutex_unlock(&g_lock);
    if (l->upload) start_thread(periodic_worker, l);
    return (jlong) (intptr_t) l;
}

JNIEXPORT jlong JNICALL
Java_com_evrefen_android_logan_java_impl_RzLoganImp_nativeLog(JNIEnv *env, jobject self, jlong handle,
                                                              jstring record) {
    (void) self;
    long length;
    char *text = utf8_of(env, record, &length);
    int code = 0;

    pthread_mutex_lock(&g_lock);
    logan_t *l = find_logger(handle);
    if (!l) {
        code = NO_NATIVE_INITIAL;
    } else if (l->released) {
        code = NATIVE_RELEASED;
    } else if (length > l->max_size) {
        code = LOG_LENGTH_TOO_LONG;
    } else {
        char *line = l->encrypt ? encrypt_line(l, text, length) : text;
        long line_size = (long) strlen(line) + 1;
        /* A line goes to a new file when it would take the current one past max_size. */
        if (!l->file || (l->file_size > 0 && l->file_size + line_size > l->max_size)) {
            if (open_new_file(l) != 0) code = -1;
        }
        if (code == 0) {
            fputs(line, l->file);
            fputc('\n', l->file);
            fflush(l->file);
            l->file_size += line_size;
        }
        if (line != text) free(line);
    }
    pthread_mutex_unlock(&g_lock);
    free(text);
    return code;
}

JNIEXPORT void JNICALL
Java_com_evrefen_android_logan_java_impl_RzLoganImp_nativeUploadAllAsync(JNIEnv *env, jobject self,
                                                                         jlong handle, jobject callback) {
    (void) self;
    int code = 0;
    pthread_mutex_lock(&g_lock);
    logan_t *l = find_logger(handle);
    if (!l) code = NO_NATIVE_INITIAL;
    else if (l->released) code = NATIVE_RELEASED;
    else if (l->uploading) code = IN_UPLOADING;
    else l->uploading = 1;
    pthread_mutex_unlock(&g_lock);

    if (code == 0) {
        upload_job_t *job = malloc(sizeof(upload_job_t));
        job->logan = l;
        job->callback = (*env)->NewGlobalRef(env, callback);
        if (start_thread(upload_worker, job) == 0) return;
        (*env)->DeleteGlobalRef(env, job->callback);
        free(job);
        pthread_mutex_lock(&g_lock);
        l->uploading = 0;
        pthread_mutex_unlock(&g_lock);
        code = CODE_ERROR;
    }
    report(env, callback, code);
}

JNIEXPORT jint JNICALL
Java_com_evrefen_android_logan_java_impl_RzLoganImp_releaseNative(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    int code = 0;
    pthread_mutex_lock(&g_lock);
    logan_t *l = find_logger(handle);
    if (!l) {
        code = NO_NATIVE_INITIAL;
    } else if (!l->released) {
        l->released = 1;
        close_file(l);
        pthread_cond_broadcast(&l->wake);
    }
    pthread_mutex_unlock(&g_lock);
    return code;
}
