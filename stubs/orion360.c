/*
 * A plain stand-in for the library's native renderer (liborion360), which is not part of this
 * project. It lets the Java code run: every native method that the Java code calls is accepted
 * and does nothing, except where Java reads a value back. The viewing rotation and the viewport
 * zoom are kept, coordinates are not known (null), and the licence public key is empty, so that
 * every licence is refused.
 */
#include <jni.h>
#include <math.h>

#define FN(cls, name) JNICALL Java_fi_solnotec_orion360_##cls##_##name
#define ACCEPT(cls, name, ...) \
    JNIEXPORT void FN(cls, name)(JNIEnv *env, jobject self, ##__VA_ARGS__) {}

/* Viewing rotation as {w, x, y, z} and viewport zoom, of the one rotation handler. */
static float rotation[4] = {1, 0, 0, 0};
static float zoom = 1;

static void setRotation(float w, float x, float y, float z)
{
    rotation[0] = w;
    rotation[1] = x;
    rotation[2] = y;
    rotation[3] = z;
}

JNIEXPORT void FN(OrionSensorFusion, nativeRotationHandlerCreate)(JNIEnv *env, jobject self)
{
    setRotation(1, 0, 0, 0);
    zoom = 1;
}

JNIEXPORT void FN(OrionSensorFusion, nativeViewingRotationSet)(JNIEnv *env, jobject self,
        jfloat w, jfloat x, jfloat y, jfloat z, jboolean snap)
{
    setRotation(w, x, y, z);
}

/* A rotation of the given angle about the vertical (Y) axis. */
JNIEXPORT void FN(OrionSensorFusion, nativeViewingRotationSetAtHorizon)(JNIEnv *env, jobject self,
        jfloat radians, jboolean updateTarget)
{
    setRotation(cosf(radians / 2), 0, sinf(radians / 2), 0);
}

JNIEXPORT jfloatArray FN(OrionSensorFusion, nativeViewingRotationGet)(JNIEnv *env, jobject self,
        jboolean correctRollAtHorizon)
{
    jfloatArray result = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, result, 0, 4, rotation);
    return result;
}

JNIEXPORT jfloat FN(OrionSensorFusion, nativeViewportZoomSet)(JNIEnv *env, jobject self, jfloat z)
{
    zoom = z;
    return zoom;
}

JNIEXPORT jfloat FN(OrionSensorFusion, nativeViewportZoomIncrease)(JNIEnv *env, jobject self,
        jfloat ratio)
{
    zoom *= ratio;
    return zoom;
}

JNIEXPORT jfloat FN(OrionSensorFusion, nativeViewportZoomGet)(JNIEnv *env, jobject self)
{
    return zoom;
}

/* No frustum is computed. */
JNIEXPORT jfloat FN(OrionSensorFusion, nativeViewportFOVRadiansSet)(JNIEnv *env, jobject self,
        jfloat x, jfloat y, jfloat z)
{
    return 0;
}

/* No scene is rendered, so no point on the screen has known coordinates. */
JNIEXPORT jfloatArray FN(OrionSensorFusion, nativeGetPerspectiveCoordinates)(JNIEnv *env,
        jobject self, jfloat x, jfloat y)
{
    return NULL;
}

JNIEXPORT jfloatArray FN(OrionSensorFusion, nativeGetSceneCoordinates)(JNIEnv *env, jobject self,
        jfloat x, jfloat y)
{
    return NULL;
}

/* No key: a licence signature can never be verified. */
JNIEXPORT jbyteArray FN(OrionLicenseVerifier, getPublicKey)(JNIEnv *env, jclass cls)
{
    return (*env)->NewByteArray(env, 0);
}

/* OrionContext */
ACCEPT(OrionContext, nativeOnCreate)
ACCEPT(OrionContext, nativeOnDestroy)
ACCEPT(OrionContext, nativeOnResume)
ACCEPT(OrionContext, nativeOnPause)
ACCEPT(OrionContext, nativeCreateTag, jint a)
ACCEPT(OrionContext, nativeHideTag, jint a)
ACCEPT(OrionContext, nativeHideAllTags)
ACCEPT(OrionContext, nativeDeleteTag, jint a)
ACCEPT(OrionContext, nativeDeleteAllTags)
ACCEPT(OrionContext, nativeSetTagLocation, jint a, jfloat b, jfloat c, jfloat d)
ACCEPT(OrionContext, nativeSetTagRotation, jint a, jfloat b, jfloat c, jfloat d, jfloat e)
ACCEPT(OrionContext, nativeSetTagAssetFilename, jint a, jstring b)
ACCEPT(OrionContext, nativeSetTagBitmap, jint a, jobject b, jboolean c)
ACCEPT(OrionContext, nativeSetTagScale, jint a, jfloat b, jfloat c)
ACCEPT(OrionContext, nativeSetTagAlpha, jint a, jfloat b)
ACCEPT(OrionContext, nativeSetTagTranslation, jint a, jfloat b, jfloat c)
ACCEPT(OrionContext, nativeEnableWatermark, jstring a)
ACCEPT(OrionContext, nativeClearWatermarks)
ACCEPT(OrionContext, nativeEnableFeature, jstring a)
ACCEPT(OrionContext, nativeClearFeatures)

/* OrionSurfaceView */
ACCEPT(OrionSurfaceView, nativeSetSourceSize, jint a, jint b)
ACCEPT(OrionSurfaceView, nativeSetSTMatrix, jfloatArray a)
ACCEPT(OrionSurfaceView, nativeOnResume)
ACCEPT(OrionSurfaceView, nativeOnPause)
ACCEPT(OrionSurfaceView, nativeOnSurfaceCreated)
ACCEPT(OrionSurfaceView, nativeOnSurfaceDestroyed)
ACCEPT(OrionSurfaceView, nativeLoadAssets, jobject a)
ACCEPT(OrionSurfaceView, nativeReleaseAssets)
ACCEPT(OrionSurfaceView, nativeSetSourceLimits, jfloat a, jfloat b, jfloat c, jfloat d)
ACCEPT(OrionSurfaceView, nativeSetViewportTexture, jint a, jint b)
ACCEPT(OrionSurfaceView, nativeSetViewportPreviewTexture, jint a)
ACCEPT(OrionSurfaceView, nativeSetPreviewSTMatrix, jfloatArray a)
ACCEPT(OrionSurfaceView, nativeSetViewableSceneLimitTop, jfloat a)
ACCEPT(OrionSurfaceView, nativeSetViewableSceneLimitBottom, jfloat a)
ACCEPT(OrionSurfaceView, nativeSetViewableSceneLimitHorizontal, jfloat a, jfloat b)
ACCEPT(OrionSurfaceView, nativeDisableViewableSceneLimitTop)
ACCEPT(OrionSurfaceView, nativeDisableViewableSceneLimitBottom)
ACCEPT(OrionSurfaceView, nativeDisableViewableSceneLimitHorizontal)
ACCEPT(OrionSurfaceView, nativeSetSphereMeshDensity, jint a, jint b)
ACCEPT(OrionSurfaceView, nativeSetSphereMeshLimits, jfloat a, jfloat b, jfloat c, jfloat d)
ACCEPT(OrionSurfaceView, nativeResetSphereMeshConfig)
ACCEPT(OrionSurfaceView, nativeAddSphereMeshPart, jint a, jint b, jint c, jint d,
       jfloat e, jfloat f, jfloat g, jfloat h)
ACCEPT(OrionSurfaceView, nativeCommitSphereMeshConfig)
ACCEPT(OrionSurfaceView, nativeReleaseSphereMesh)
ACCEPT(OrionSurfaceView, nativeSetViewportSize, jint a, jint b)
ACCEPT(OrionSurfaceView, nativeSetViewportSourceLayout, jint a)
ACCEPT(OrionSurfaceView, nativeSetViewportTargetLayout, jint a)
ACCEPT(OrionSurfaceView, nativeSetViewportMapping, jint a)
ACCEPT(OrionSurfaceView, nativeSetViewportProjection, jint a)
ACCEPT(OrionSurfaceView, nativeSetViewportImageFx, jint a)
ACCEPT(OrionSurfaceView, nativeSetPreviewAlpha, jfloat a)
ACCEPT(OrionSurfaceView, nativeSetBarrelImageOffset, jfloat a, jfloat b, jfloat c, jfloat d)
ACCEPT(OrionSurfaceView, nativeSetBarrelLensCenterOffset, jfloat a, jfloat b)
ACCEPT(OrionSurfaceView, nativeSetBarrelDistortionCoeffs, jfloat a, jfloat b, jfloat c, jfloat d)
ACCEPT(OrionSurfaceView, nativeSetBarrelFillScale, jfloat a)
ACCEPT(OrionSurfaceView, nativeRenderFrame)

/* OrionSensorFusion */
ACCEPT(OrionSensorFusion, nativeRotationHandlerDestroy)
ACCEPT(OrionSensorFusion, nativeViewportDownRotationSet, jfloat a)
ACCEPT(OrionSensorFusion, nativeViewportDownRotationUpdatesEnabled, jboolean a)
ACCEPT(OrionSensorFusion, nativeDisplayRotationSet, jint a)
ACCEPT(OrionSensorFusion, nativeTouchMoved, jfloat a, jfloat b, jfloat c, jfloat d)
ACCEPT(OrionSensorFusion, nativeTouchRotated, jfloat a)
ACCEPT(OrionSensorFusion, nativeTouchPointerCountChanged, jint a)
ACCEPT(OrionSensorFusion, nativeSensorFusionUpdate, jfloat a, jfloat b, jfloat c, jfloat d,
       jfloat e, jfloat f, jfloat g, jfloat h, jfloat i, jlong j)
ACCEPT(OrionSensorFusion, nativeSensorFusionSetEnabled, jboolean a, jboolean b)

/* OrionCubeMapUV */
ACCEPT(OrionCubeMapUV, nativeSetupUVCubemap, jfloatArray a)
