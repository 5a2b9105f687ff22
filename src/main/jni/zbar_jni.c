/*
 * Native half of com.qiniu.pianpian.ui.activity.scanning.ZbarManager: decodes a camera frame's grey
 * plane (Y800) with libzbar and returns the first symbol's text, or NULL when none is found.
 */
#include <jni.h>
#include <stdlib.h>
#include <zbar.h>

JNIEXPORT jstring JNICALL
Java_com_qiniu_pianpian_ui_activity_scanning_ZbarManager_decode(JNIEnv *env, jobject thiz,
        jbyteArray data, jint width, jint height, jboolean isCrop,
        jint x, jint y, jint cwidth, jint cheight)
{
    int w = isCrop ? cwidth : width;
    int h = isCrop ? cheight : height;
    int r;
    unsigned char *raw;
    zbar_image_scanner_t *scanner;
    zbar_image_t *image;
    const zbar_symbol_t *symbol;
    jstring result = NULL;

    if (data == NULL || width <= 0 || height <= 0
            || (*env)->GetArrayLength(env, data) < width * height)
        return NULL;
    if (isCrop && (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > width || y + h > height))
        return NULL;

    raw = malloc((size_t) w * h);
    if (raw == NULL)
        return NULL;
    if (isCrop) {
        for (r = 0; r < h; r++)
            (*env)->GetByteArrayRegion(env, data, (y + r) * width + x, w, (jbyte *) raw + r * w);
    } else {
        (*env)->GetByteArrayRegion(env, data, 0, w * h, (jbyte *) raw);
    }

    scanner = zbar_image_scanner_create();
    image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, w, h);
    zbar_image_set_data(image, raw, (unsigned long) w * h, NULL);
    if (zbar_scan_image(scanner, image) > 0) {
        symbol = zbar_image_first_symbol(image);
        if (symbol != NULL)
            result = (*env)->NewStringUTF(env, zbar_symbol_get_data(symbol));
    }
    zbar_image_destroy(image);
    zbar_image_scanner_destroy(scanner);
    free(raw);
    return result;
}
