/*
 * Stand-in for the tacteasy touch panel and for the native part of
 * com.codeminders.hidapi that reaches it, built as jni/libeServer-64.jnilib.
 * It is not hidapi: it holds only the natives that ver1 calls, and the
 * panel is a file, named by TACTEASY_PANEL ("panel" when unset).
 * The panel is plugged in while that file exists. Each whole line appended
 * to it after open is a report the panel sends, in hex bytes ("06 71 01").
 * Each report written to the panel is appended, as a line of hex bytes,
 * to the same name with ".out" added.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define VENDOR_ID 0x10C4
#define PRODUCT_ID 0x81A5
#define SERIAL "STAND-IN-0001"

/* what HIDDevice.peer points at: how far the panel file has been read */
typedef struct {
	long offset;
} panel_t;

static const char *panel_path(void)
{
	const char *path = getenv("TACTEASY_PANEL");
	return path ? path : "panel";
}

static int plugged(void)
{
	return access(panel_path(), F_OK) == 0;
}

static void unplugged(JNIEnv *env)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"),
			"tacteasy panel stand-in: not plugged in");
}

static void set_string(JNIEnv *env, jobject object, const char *name, const char *value)
{
	jclass cls = (*env)->GetObjectClass(env, object);
	(*env)->SetObjectField(env, object, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, value));
}

static jstring identity(JNIEnv *env, const char *value)
{
	if (!plugged()) {
		unplugged(env);
		return NULL;
	}
	return (*env)->NewStringUTF(env, value);
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDManager_init(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDManager_release(JNIEnv *env, jobject self)
{
}

JNIEXPORT jobjectArray JNICALL Java_com_codeminders_hidapi_HIDManager_listDevices(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->FindClass(env, "com/codeminders/hidapi/HIDDeviceInfo");
	int count = plugged();
	jobjectArray devs = (*env)->NewObjectArray(env, count, cls, NULL);
	jobject info;

	if (count) {
		info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
		set_string(env, info, "path", panel_path());
		set_string(env, info, "serial_number", SERIAL);
		(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "vendor_id", "I"), VENDOR_ID);
		(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "product_id", "I"), PRODUCT_ID);
		(*env)->SetObjectArrayElement(env, devs, 0, info);
	}
	return devs;
}

JNIEXPORT jobject JNICALL Java_com_codeminders_hidapi_HIDDeviceInfo_open(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->FindClass(env, "com/codeminders/hidapi/HIDDevice");
	struct stat st;
	panel_t *panel;

	if (stat(panel_path(), &st) != 0) {
		unplugged(env);
		return NULL;
	}
	panel = malloc(sizeof *panel);
	panel->offset = st.st_size;
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"),
			(jlong) (intptr_t) panel);
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDDevice_close(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDDevice_enableBlocking(JNIEnv *env, jobject self)
{
}

/* blocks until a whole line is appended to the panel file, and hands on its bytes */
JNIEXPORT jint JNICALL Java_com_codeminders_hidapi_HIDDevice_read(JNIEnv *env, jobject self, jbyteArray data)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	panel_t *panel = (panel_t *) (intptr_t) (*env)->GetLongField(env, self,
			(*env)->GetFieldID(env, cls, "peer", "J"));
	char line[1024], *p = line;
	jbyte bytes[sizeof line / 2];
	int n = 0, value, used;
	FILE *file;

	for (;;) {
		if (!(file = fopen(panel_path(), "r"))) {
			unplugged(env);
			return -1;
		}
		fseek(file, panel->offset, SEEK_SET);
		if (fgets(line, sizeof line, file) && strchr(line, '\n')) {
			panel->offset = ftell(file);
			fclose(file);
			break;
		}
		fclose(file);
		usleep(20000);
	}
	while (sscanf(p, "%x%n", &value, &used) == 1) {
		bytes[n++] = (jbyte) value;
		p += used;
	}
	if (n > (*env)->GetArrayLength(env, data))
		n = (*env)->GetArrayLength(env, data);
	(*env)->SetByteArrayRegion(env, data, 0, n, bytes);
	return n;
}

JNIEXPORT jint JNICALL Java_com_codeminders_hidapi_HIDDevice_write(JNIEnv *env, jobject self, jbyteArray data)
{
	jsize i, n = (*env)->GetArrayLength(env, data);
	jbyte *bytes;
	char out[4096];
	FILE *file;

	snprintf(out, sizeof out, "%s.out", panel_path());
	if (!plugged() || !(file = fopen(out, "a"))) {
		unplugged(env);
		return -1;
	}
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	for (i = 0; i < n; i++)
		fprintf(file, i ? " %02x" : "%02x", (unsigned char) bytes[i]);
	fputc('\n', file);
	fclose(file);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return n;
}

JNIEXPORT jstring JNICALL Java_com_codeminders_hidapi_HIDDevice_getManufacturerString(JNIEnv *env, jobject self)
{
	return identity(env, "tacteasy panel stand-in (stubs/tacteasy-panel.c)");
}

JNIEXPORT jstring JNICALL Java_com_codeminders_hidapi_HIDDevice_getProductString(JNIEnv *env, jobject self)
{
	return identity(env, "tacteasy touch panel stand-in, no real device");
}

JNIEXPORT jstring JNICALL Java_com_codeminders_hidapi_HIDDevice_getSerialNumberString(JNIEnv *env, jobject self)
{
	return identity(env, SERIAL);
}
