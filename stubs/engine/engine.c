/*
 * Stand-in for the game's native engine (not part of this project): it prints on stderr what the
 * Java shell hands it. The purchase record is the engine's; this one holds none.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_telvinix_sf_MainActivity_nativeStart(JNIEnv *env, jclass cls, jstring dataPath)
{
	const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
	fprintf(stderr, "engine: game started, data folder %s\n", path);
	fflush(stderr);
	(*env)->ReleaseStringUTFChars(env, dataPath, path);
}

JNIEXPORT void JNICALL Java_com_telvinix_billing_InAppBilling_onPurchaseEvent(JNIEnv *env, jclass cls, jstring purchaseId, jint type)
{
	const char *item = (*env)->GetStringUTFChars(env, purchaseId, NULL);
	fprintf(stderr, "engine: purchase event, item %s, type %d\n", item, (int) type);
	fflush(stderr);
	(*env)->ReleaseStringUTFChars(env, purchaseId, item);
}

JNIEXPORT jboolean JNICALL Java_com_telvinix_billing_InAppBilling_isItemPurchased(JNIEnv *env, jclass cls, jstring purchaseId, jstring purchaseType)
{
	return JNI_FALSE;
}
