/* RockyTileFactory.getURL: the address of a tile's satellite image. urlForTile cuts the globe into
 * cells of 90/2^level degrees, columns counted from longitude 0 and rows from the north pole. Those
 * are tiles of the geographic imagery the 3D map shows (GoogleChinaLayer's default address): its
 * zoom z has cells of 360/2^z degrees, columns counted from longitude -180, rows from the pole. */
#include <stdio.h>
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_garvavio_rockygs_RockyTileFactory_getURL(JNIEnv *env, jobject self, jint level, jint row, jint column)
{
    char url[160];
    snprintf(url, sizeof url, "http://t0.tianditu.gov.cn/DataServer?T=img_c&x=%d&y=%d&l=%d&tk=YOUR_TIANDITU_KEY",
             column + (1 << (level + 1)), row, level + 2);
    return (*env)->NewStringUTF(env, url);
}
