/*
 * Stand-in for the native library "sobol" that se.belbezo.math.stat.samp.SobolSet loads (System.loadLibrary("sobol")).
 * It provides only the native method SobolSet calls, i8Sobol(dim, n, skip, leap, quasi), and hands the Sobol sequence
 * on to GSL's generator gsl_qrng_sobol (Debian package libgsl-dev), which supports 1..40 dimensions.
 *
 * quasi receives n points of dim coordinates, point after point. Point i is element skip + i*(leap+1) of the Sobol
 * sequence, counting its first element, the origin, as element 0 (GSL's generator starts after the origin).
 * Built by the Maven build into target/native (see pom.xml).
 */
#include <jni.h>
#include <stdio.h>
#include <gsl/gsl_errno.h>
#include <gsl/gsl_qrng.h>

static void fail(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

JNIEXPORT void JNICALL Java_se_belbezo_math_stat_samp_SobolSet_i8Sobol__IIJI_3D(JNIEnv *env, jclass cls, jint dim,
        jint n, jlong skip, jint leap, jdoubleArray quasi)
{
    char msg[128];
    double point[40];
    gsl_qrng *q;
    jdouble *out;
    jlong index = 0, target;
    jint i, j;

    gsl_set_error_handler_off();
    if (dim < 1 || dim > 40) {
        snprintf(msg, sizeof msg, "Sobol dimension %d outside 1..40 (the limit of GSL's gsl_qrng_sobol)", (int) dim);
        fail(env, msg);
        return;
    }
    if (n < 0 || skip < 0 || leap < 0 || (*env)->GetArrayLength(env, quasi) < (jsize) dim * n) {
        fail(env, "Sobol: negative count, skip or leap, or output array too short");
        return;
    }
    q = gsl_qrng_alloc(gsl_qrng_sobol, (unsigned int) dim);
    if (q == NULL) {
        fail(env, "Sobol: gsl_qrng_alloc failed");
        return;
    }
    out = (*env)->GetDoubleArrayElements(env, quasi, NULL);
    for (j = 0; j < dim; j++) {
        point[j] = 0.0;
    }
    for (i = 0; i < n; i++) {
        target = skip + (jlong) i * (leap + 1);
        while (index < target) {
            gsl_qrng_get(q, point);
            index++;
        }
        for (j = 0; j < dim; j++) {
            out[(jsize) i * dim + j] = point[j];
        }
    }
    (*env)->ReleaseDoubleArrayElements(env, quasi, out, 0);
    gsl_qrng_free(q);
}
