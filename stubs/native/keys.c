/*
 * Stand-in for the native library "keys" (libkeys), built with gcc for the host machine.
 * It returns one opaque value as the app's X-API-KEY; the server stand-in (stubs/server)
 * accepts exactly this value. The app passes it through String.decode(), which returns its input.
 */
#include <jni.h>

#define APP_KEY "stand-in-app-key-7f3c9a1e52b84d06"

JNIEXPORT jstring JNICALL
Java_mob_exchange_tech_conn_network_account_refresh_SessionClient_getApiKey(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->NewStringUTF(env, APP_KEY);
}

JNIEXPORT jstring JNICALL
Java_mob_exchange_tech_conn_network_account_refresh_interceptor_SessionInterceptor_getApiKey(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->NewStringUTF(env, APP_KEY);
}
