/*
 * Native side of FdControl: a Unix socket server at the given path. The engine connects once for
 * each socket it wants kept out of the tunnel and sends one byte carrying that descriptor
 * (SCM_RIGHTS). The server hands the descriptor to the callback's protect(int) and answers one
 * byte: 1 when it was protected, 0 when not or when no descriptor came. stopNative closes the
 * server and removes the socket file.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static JavaVM *java_vm;
static jobject callback;
static jmethodID protect_method;
static int server_fd = -1;
static pthread_t server_thread;
static struct sockaddr_un server_address;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    java_vm = vm;
    return JNI_VERSION_1_6;
}

static int receive_descriptor(int connection) {
    char byte;
    char control[CMSG_SPACE(sizeof(int))];
    struct iovec iov = {&byte, 1};
    struct msghdr message = {0};
    message.msg_iov = &iov;
    message.msg_iovlen = 1;
    message.msg_control = control;
    message.msg_controllen = sizeof(control);
    if (recvmsg(connection, &message, 0) <= 0) {
        return -1;
    }
    struct cmsghdr *header = CMSG_FIRSTHDR(&message);
    if (header == NULL || header->cmsg_level != SOL_SOCKET || header->cmsg_type != SCM_RIGHTS) {
        return -1;
    }
    int descriptor;
    memcpy(&descriptor, CMSG_DATA(header), sizeof(descriptor));
    return descriptor;
}

static void *serve(void *argument) {
    int listener = (int) (intptr_t) argument;
    JNIEnv *env;
    (*java_vm)->AttachCurrentThread(java_vm, (void **) &env, NULL);
    for (int connection; (connection = accept(listener, NULL, NULL)) >= 0; ) {
        int descriptor = receive_descriptor(connection);
        char protected = 0;
        if (descriptor >= 0) {
            protected = (*env)->CallBooleanMethod(env, callback, protect_method, descriptor) ? 1 : 0;
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                protected = 0;
            }
            close(descriptor);
        }
        send(connection, &protected, 1, MSG_NOSIGNAL);
        close(connection);
    }
    (*java_vm)->DetachCurrentThread(java_vm);
    return NULL;
}

static void stop_server(JNIEnv *env) {
    if (server_fd < 0) {
        return;
    }
    shutdown(server_fd, SHUT_RDWR);
    close(server_fd);
    server_fd = -1;
    pthread_join(server_thread, NULL);
    unlink(server_address.sun_path);
    (*env)->DeleteGlobalRef(env, callback);
    callback = NULL;
}

static void throw_error(JNIEnv *env, const char *what) {
    char text[256];
    snprintf(text, sizeof(text), "fdcontrol %s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), text);
}

JNIEXPORT void JNICALL Java_com_example_dgt_1vpn_vpn_FdControl_startNative(JNIEnv *env, jobject self, jstring path, jobject cb) {
    stop_server(env);
    protect_method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "protect", "(I)Z");
    if (protect_method == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    memset(&server_address, 0, sizeof(server_address));
    server_address.sun_family = AF_UNIX;
    size_t length = strlen(chars);
    if (length >= sizeof(server_address.sun_path)) {
        (*env)->ReleaseStringUTFChars(env, path, chars);
        errno = ENAMETOOLONG;
        throw_error(env, "path");
        return;
    }
    memcpy(server_address.sun_path, chars, length);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    unlink(server_address.sun_path);
    int listener = socket(AF_UNIX, SOCK_STREAM, 0);
    if (listener < 0 || bind(listener, (struct sockaddr *) &server_address, sizeof(server_address)) < 0
            || listen(listener, 8) < 0) {
        throw_error(env, "bind");
        if (listener >= 0) {
            close(listener);
        }
        return;
    }
    callback = (*env)->NewGlobalRef(env, cb);
    server_fd = listener;
    pthread_create(&server_thread, NULL, serve, (void *) (intptr_t) listener);
}

JNIEXPORT void JNICALL Java_com_example_dgt_1vpn_vpn_FdControl_stopNative(JNIEnv *env, jobject self) {
    stop_server(env);
}
