/*
 * Stand-in for OpenCV's Java/JNI library (libopencv_java4.so). NativePhotogrammetry loads it before
 * libcyrotix_photogrammetry.so, which on a device links against it; the app itself calls none of its
 * functions, so this stand-in only has to load. The reconstruction stand-in is
 * cyrotix_photogrammetry.c beside it.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
