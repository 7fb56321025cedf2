package fi.solnotec.orion360;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import fi.solnotec.log.Logger;
import fi.solnotec.math.Matrix33f;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.util.ImageUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that renders 360 content with the native Orion renderer.
 * <p>
 * The view is configured with an {@link OrionViewConfig} object; call
 * {@link #applyConfig(OrionViewConfig)} whenever the configuration changes.
 *
 * @see #setSourceLayout(OrionViewConfig.Layout)
 * @see #setTargetLayout(OrionViewConfig.Layout)
 * @see #setMapping(OrionViewConfig.Mapping)
 * @see #setProjection(OrionViewConfig.Projection)
 * @see #setImageFX(OrionViewConfig.ImageFX)
 * @see #applyConfig(OrionViewConfig)
 * @see OrionViewConfig
 */
@SuppressLint("UseSparseArrays")
public class OrionSurfaceView extends GLSurfaceView
    implements GLSurfaceView.Renderer,
    OrionSensorFusion.Listener
{

    /**
     * Width and height of a surface in pixels.
     */
    public class Dimension {
        public int width = 0;
        public int height = 0;

        Dimension() {
        }

        Dimension(int w, int h) {
            width = w;
            height = h;
        }
    }

    /**
     * Status change notification listener. Application can listen to OpenGL Context availability
     * to the Activity.
     */
    public interface OnContextStatusChangeListener {
        void onContextStatusChanged(final boolean is_available);
    }

    public interface OnClickListener {
        void onClick(OrionSurfaceView v, MotionEvent event);
    }

    public interface OnPointingListener {
        void onPointingBegins(OrionSurfaceView v,
                              PointF pointing_screen_coordinates, Vec3F perspective_coordinates, Vec3F scene_coordinates);

        void onPointingEnds(OrionSurfaceView v,
                            PointF pointing_screen_coordinates, Vec3F perspective_coordinates, Vec3F scene_coordinates);
    }

    /**
     * Screenshot callback. See #{@link OrionSurfaceView#captureScreenshotAsync()} for more information.
     */
    public interface OnScreenshotReadyListener {
        void onScreenshotReady(OrionSurfaceView v, Bitmap screenshot);
    }

    Context mContext;
    private static String TAG = "OrionSurfaceView";
    private OrionViewConfig mCurrentConfig;
    protected volatile Surface mPlayerSurface = null;
    protected boolean mSurfaceCreated = false;
    protected int mSurfaceWidth = -1;
    protected int mSurfaceHeight = -1;
    /**
     * The currently loaded image width.
     */
    protected int mImageWidth = -1;
    /**
     * The currently loaded image height.
     */
    protected int mImageHeight = -1;
    /**
     * True, when image size has changed due to loading a new image.
     */
    protected volatile boolean mImageSizeChanged = false;
    int mPreviewTextureID = 0;
    Uri mPreviewImageUri = null;
    private boolean mPreviewTextureLoadOnNextFrame = false;
    float mPreviewAlpha = 0.0f;
    int mMaxTextureSize = -1;
    int mRequiredTextureSize = -1;
    protected float[] mSTMatrix = new float[16];
    protected float[] mPreviewSTMatrix = new float[16];
    private boolean mEGLContextAvailable = false;

    /*******************
     * Tags
     *******************/

    private static class TagData {
        String assetFilename = "";
        Bitmap bitmap = null;
        Vec3F location = null;
        QuatF rotation = null;
        float scaleX = -1;
        float scaleY = -1;
        float transX = 0.0f;
        float transY = 0.0f;
        float alpha = 1.0f;
    }

    private ConcurrentHashMap<Integer, TagData> mTags = new ConcurrentHashMap<>();

    /*******************
     * Callback listeners.
     *******************/

    /**
     * GL context status listener.
     */
    private OnContextStatusChangeListener mOnContextStatusChangeListener = null;

    /**
     * View click listener.
     */
    private OnClickListener mOnClickListener = null;

    /**
     * View pointing listener.
     */
    private OnPointingListener mOnPointingListener = null;

    /**
     * Screenshot emitters.
     */
    private boolean mScreenshotOnNextFrame = false;
    private boolean mScreenshotAsyncOnNextFrame = false;
    private Bitmap mScreenshot = null;
    private final Object mScreenshotLock = new Object();
    private OnScreenshotReadyListener mOnScreenshotReadyListener = null;

    /*******************
     * Touch variables
     *******************/

    private double TOUCH_DRAG_HYSTERESIS = getResources().getDisplayMetrics().xdpi / 30.0f;
    private int TOUCH_NONE = 0;
    private int TOUCH_CLICK = 1;
    private int TOUCH_DRAG = 2;
    private int TOUCH_ZOOM = 3;
    private int mTouchMode = TOUCH_NONE;

    private PointF mTouch = new PointF(0, 0);
    private PointF mTouchFirst = new PointF(0, 0);
    private PointF mTouchLast = new PointF(0, 0);
    private PointF mTouchMid = new PointF(0, 0);
    private PointF mTouchMidLast = new PointF(0, 0);

    private float mTouchInitialDist = 0;
    private float mDoubleTouchDistance = 0;
    private PointF mTouchPreviousVector = new PointF(0, 0);

    /**
     * Constructor.
     *
     * @param context - The current Android context.
     */
    OrionSurfaceView(Context context) {
        super(context);
        Logger.logD(TAG, "Constructor - 1, thread = " + Thread.currentThread().getName());
        init(context);
    }

    /**
     * Constructor.
     *
     * @param context - The current Android context.
     * @param attrs   - Android presentation attributes.
     */
    OrionSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.logD(TAG, "Constructor - 2, thread = " + Thread.currentThread().getName());
        init(context);
    }

    /**
     * Common initialization for the constructors.
     *
     * @param context - The current Android context.
     */
    private void init(Context context) {
        mContext = context;
        OrionContext.onViewCreated(this);
        mCurrentConfig = createDefaultConfig();

        setEGLContextFactory(new ContextFactory());
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    /**
     * Pause native module.
     */
    @Override
    public void onPause() {
        Logger.logD(TAG, "onPause(): thread = " + Thread.currentThread().getName());

        // The texture release is queued on the GL thread, where the context is current. It is
        // queued before super.onPause so that it runs before the surface is torn down.
        queueEvent(new Runnable() {
            public void run() {
                releaseTextures();
            }
        });
        OrionContext.getInstance().onPause();
        nativeOnPause();

        // The player surface is released and cleared before the GL thread pauses.
        if (mPlayerSurface != null) {
            mPlayerSurface.release();
            mPlayerSurface = null;
        }

        super.onPause();
    }

    /**
     * Resume native module.
     */
    @Override
    public void onResume() {
        Logger.logD(TAG, "onResume(): thread = " + Thread.currentThread().getName());
        // The GL thread is resumed first, then the native module.
        super.onResume();
        OrionContext.getInstance().onResume();
        nativeOnResume();
    }

    @Override
    public void onDeviceOrientationChanged(QuatF quatf) {
        // Apply the default view rotation on the first orientation update, then stop listening.

        Logger.logD(TAG, "Now applying default view rotation");
        OrionContext context = OrionContext.getInstance();

        if (context != null) {
            // The default rotation is applied through sensor fusion on the first orientation
            // event. After that the view unregisters so later events do not reset the user's view.
            OrionSensorFusion sf = context.GetSensorFusion();

            if (sf != null) {
                sf.setViewingRotation(mCurrentConfig.getDefaultViewRotation());
            }
        }

        // Default rotation applied, no further updates needed.
        unregisterOrientationChangeListener(this);
    }

    /**
     * Setup GL surface.
     *
     * @param gl     - The GL interface.
     * @param config - The GL configuration.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.logD(TAG, "onSurfaceCreated(): thread = " + Thread.currentThread().getName());

        OrionContext context = OrionContext.getInstance();
        context.applyLicenseParams();

        // Handle Tags.
        {
            // Delete stale tags.
            context.deleteAllTags();
            // New rendering surfaces also mean that all GL tag objects must be recreated.
            for (Map.Entry<Integer, TagData> entry : mTags.entrySet()) {
                // The GL-side tags are lost with each new surface. They are rebuilt here from the
                // Java-side copies of the tag data.
                int tag_id = entry.getKey();
                TagData data = entry.getValue();
                context.createTag(tag_id);
                if (data.assetFilename.length() > 0) {
                    context.setTagAssetFilename(tag_id, data.assetFilename);
                }
                if (data.bitmap != null) {
                    // The stored bitmap has already been flipped by setTagBitmap, so it is passed
                    // on as is.
                    context.setTagBitmap(tag_id, data.bitmap, false);
                }
                // Rotation takes priority over location when both are stored. setTagLocation
                // clears the rotation, so normally only one of them is set.
                if (data.rotation != null) {
                    context.setTagRotation(tag_id, data.rotation);
                } else if (data.location != null) {
                    context.setTagLocation(tag_id, data.location);
                }
                // A negative value, which is the default of -1, means the scale was never set, so
                // the renderer default is kept.
                if (data.scaleX >= 0.0f && data.scaleY >= 0.0f) {
                    context.setTagScale(tag_id, data.scaleX, data.scaleY);
                }
                context.setTagAlpha(tag_id, data.alpha);
                context.setTagTranslation(tag_id, data.transX, data.transY);
            }
        }

        nativeLoadAssets(getContext().getAssets());
    }

    /**
     * Notify GL window size change for the rendering pipeline.
     *
     * @param gl     - The GL interface.
     * @param width  - The new width.
     * @param height - The new height.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.logD(TAG, "onSurfaceChanged(): thread = " + Thread.currentThread().getName());

        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // If surface was created already and context exists, the status has been reported already.
        boolean fixed_surface_creation = mSurfaceCreated && mEGLContextAvailable;

        // Global flags.
        boolean egl_context_available = mEGLContextAvailable;
        mSurfaceCreated = true;

        // Update native viewport size.
        nativeSetViewportSize(width, height);

        // Update Orion view configuration if we have context.
        if (egl_context_available && !fixed_surface_creation) {
            onContextStatusChanged(true);
        }
    }

    /**
     * Draw the current frame in the rendering pipeline.
     *
     * @param gl - The GL interface.
     */
    public void onDrawFrame(GL10 gl) {

        // Screenshots are handled here, since the GL context is current.
        if (mScreenshotOnNextFrame) {
            // The screenshot is taken on the GL thread, where the context is current. Waiters are
            // woken only after mScreenshot is set.
            mScreenshot = ImageUtils.screenshot(gl, mSurfaceWidth, mSurfaceHeight);
            mScreenshotOnNextFrame = false;

            synchronized (mScreenshotLock) {
                mScreenshotLock.notifyAll();
            }
        }

        if (mScreenshotAsyncOnNextFrame) {
            mScreenshot = ImageUtils.screenshot(gl, mSurfaceWidth, mSurfaceHeight);
            mScreenshotAsyncOnNextFrame = false;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnScreenshotReadyListener != null) {
                        mOnScreenshotReadyListener.onScreenshotReady(OrionSurfaceView.this, mScreenshot);
                    }
                }
            });
        }

        if (mPreviewTextureLoadOnNextFrame) {
            mPreviewTextureLoadOnNextFrame = false;

            // Set desired texture size on next frame. Otherwise scale might change due to
            // viewport scroll between this and the next frame.
            mRequiredTextureSize = 999999;

            // The texture is bound again because loadPreviewTexture uploads to whatever is bound
            // to GL_TEXTURE_2D.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPreviewTextureID);
            loadPreviewTexture();
        }

        // The alpha is pushed on every frame, so setPreviewAlpha takes effect on the next frame
        // without a GL call from the caller's thread.
        nativeSetPreviewAlpha(mPreviewAlpha);
    }

    /**
     * Update Orion context status change on status changes.
     *
     * @param is_available - True if context is available
     */
    public void onContextStatusChanged(final boolean is_available) {
        Logger.logD(TAG, "onContextStatusChanged(): available = " + is_available + ", thread = " + Thread.currentThread().getName());

        if (is_available) {
            try {
                // A copy is passed because applyConfig writes its argument into mCurrentConfig.
                applyConfig(getCurrentConfigCopy());
            } catch (OrionViewConfig.NotSupportedException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
            }

            createPreviewTexture();
        } else {
            // The texture id is only cleared here, not deleted, because the context is being
            // destroyed.
            nativeReleaseAssets();
            mPreviewTextureID = 0;
        }

        // The listener is always called on the main thread, even though this method runs on the GL
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (mOnContextStatusChangeListener != null) {
                    mOnContextStatusChangeListener.onContextStatusChanged(is_available);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Called when the SurfaceView is detached from the window.
     */
    @Override
    public void onDetachedFromWindow() {
        Logger.logD(TAG, "GL Surface View detached from window: thread = " + Thread.currentThread().getName());
        OrionContext.onViewDestroyed(this);
        super.onDetachedFromWindow();
    }

    /**
     * Returns dimensions of the OpenGL rendering surface in pixels.
     *
     * @return Actual size of the rendering surface.
     */
    public Dimension getRenderingSurfaceDimensions() {
        return new Dimension(mSurfaceWidth, mSurfaceHeight);
    }

    /*********************
     * Local utility functions.
     *********************/

    /**
     * Tells whether the <strong>device orientation</strong> control is currently enabled.
     *
     * @return True if the control is enabled, false otherwise.
     */
    public boolean isOrientationSensorControlEnabled() {
        OrionContext o = OrionContext.getInstance();
        // This returns false when there is no Orion context.
        return (o != null && o.GetSensorFusion().isEnabled());
    }

    /**
     * Tells whether there are required sensors available for the {@link OrionSensorFusion}
     * support.
     *
     * @return True if support available, false otherwise.
     */
    public boolean hasOrientationSensors() {
        OrionContext o = OrionContext.getInstance();
        return (o != null && o.GetSensorFusion().isAvailable());
    }

    /**
     * Enables or disables the <strong>device orientation</strong> control.
     * <p>This control is used to rotate the camera automatically
     * based on the current physical orientation of the device.</p>
     * You can check the state using {@link #isOrientationSensorControlEnabled()}.
     *
     * @param enabled true to enable and false to disable the control.
     * @return True if successfully enabled, false otherwise.
     */
    public boolean setOrientationSensorControlEnabled(boolean enabled) {
        OrionContext o = OrionContext.getInstance();
        return (o != null && o.GetSensorFusion().setEnabled(enabled));
    }

    /**
     * Sets if the magnetometer is used in orientation sensor fusion.
     */
    public void setOrientationMagnetometer(boolean enable) {
        OrionContext o = OrionContext.getInstance();
        if (o != null) {
            o.GetSensorFusion().setMagnetometerEnabled(enable);
        }
    }

    /**
     * Enable or disable rotation with multi-touch "pinch" gesture.
     */
    public void setPinchRotationEnabled(boolean enable) {
        OrionContext o = OrionContext.getInstance();

        if (o != null) {
            o.GetSensorFusion().setPinchRotationEnabled(enable);
        }
    }

    /**
     * Returns true if multi-touch rotation gesture is enabled.
     *
     * @see #setPinchRotationEnabled(boolean)
     */
    public boolean isPinchRotationEnabled() {
        OrionContext o = OrionContext.getInstance();

        if (o != null) {
            return o.GetSensorFusion().isPinchRotationEnabled();
        } else {
            return false;
        }
    }

    /**
     * Get viewport zoom level. Returns 1.0 when no Orion context exists.
     *
     * @see #setViewportZoom(float)
     * @return The currently set zoom value.
     */
    public float getViewportZoom() {
        OrionContext o = OrionContext.getInstance();
        if (o != null) {
            return o.GetSensorFusion().getViewportZoom();
        } else {
            return 1.0f;
        }
    }

    /**
     * Returns the currently used rotation for the main view, i.e. the current point of view
     * in global scene coordinates.
     *
     * @return view rotation resulting from device movement and user interaction
     */
    public QuatF getViewingRotation() {
        OrionContext o = OrionContext.getInstance();
        if (o != null) {
            return o.GetSensorFusion().getOrientation();
        } else {
            // Without an Orion context this returns a default quaternion rather than null.
            return new QuatF();
        }
    }

    /**
     * Sets the rotation for the main view, i.e. the current point of view in global
     * scene coordinates.
     *
     * @param q view rotation
     * @see #getViewingRotation()
     * @see #setOrientationSensorControlEnabled(boolean)
     */
    public void setViewingRotation(QuatF q) {
        OrionContext o = OrionContext.getInstance();
        if (o != null)
            o.GetSensorFusion().setViewingRotation(q.w, q.x, q.y, q.z);
    }

    /**
     * Sets the rotation for the main view, i.e. the current point of view in global
     * scene coordinates.
     *
     * @param qw rotation quaternion w component
     * @param qx rotation quaternion x component
     * @param qy rotation quaternion y component
     * @param qz rotation quaternion z component
     * @see #getViewingRotation()
     */
    public void setViewingRotation(float qw, float qx, float qy, float qz) {
        OrionContext o = OrionContext.getInstance();
        if (o != null)
            o.GetSensorFusion().setViewingRotation(qw, qx, qy, qz);
    }

    /**
     * Same as {@link OrionSurfaceView#setViewingRotation(float, float, float, float)}, but
     * rotates camera to horizon.
     *
     * @param angle horizon angle
     * @see OrionSurfaceView#setViewingRotation(float, float, float, float)
     */
    public void setViewingRotationAtHorizon(float angle) {
        OrionContext o = OrionContext.getInstance();
        if (o != null)
            o.GetSensorFusion().setViewingRotationAtHorizon(angle);
    }

    /**
     * Shortcut for {@link OrionSurfaceView#setViewingRotation(QuatF)},
     * constructing quaternion from {yaw, pitch, roll} euler angles.
     *
     * @param yaw_deg   Yaw Euler angle in degrees
     * @param pitch_deg Pitch Euler angle in degrees
     * @param roll_deg  Roll Euler angle in degrees
     */
    public final void setViewingRotationFromYawPitchRoll(float yaw_deg, float pitch_deg, float roll_deg) {
        // 57.29578 is the number of degrees in one radian, so the angles are converted to radians
        // here.
        QuatF rz = QuatF.fromRotationAxisZ(roll_deg / 57.29578f);
        QuatF ry = QuatF.fromRotationAxisY(yaw_deg / 57.29578f);
        QuatF rx = QuatF.fromRotationAxisX(pitch_deg / 57.29578f);

        // The order of composition is yaw first, then pitch, then roll, which gives rz * (rx *
        // ry).
        QuatF v = rz.multiply(rx.multiply(ry));
        v.normalize();

        OrionContext o = OrionContext.getInstance();
        if (o != null) {
            o.GetSensorFusion().setViewingRotation(v);
        }
    }

    /**
     * Enables or disables viewport down rotation updates.
     */
    public void setViewportDownRotationUpdatesEnabled(boolean updatesEnabled) {
        OrionContext o = OrionContext.getInstance();
        if (o != null)
            o.GetSensorFusion().setViewportDownUpdatesEnabled(updatesEnabled);
    }

    /**
     * Sets the viewport down rotation.
     */
    public void setViewportDownRotation(float degrees) {
        OrionContext o = OrionContext.getInstance();
        if (o != null)
            o.GetSensorFusion().setViewportDownRotation(degrees);
    }

    /**************************
     * Video orientation and configuration setters/getters
     **************************/

    /**
     * Create default configuration for this player.
     * <p>
     * The following:                            <br/>
     * sourceLayout = Layout.FULL                <br/>
     * targetLayout = Layout.FULL                <br/>
     * mapping = Mapping.SPHERE                  <br/>
     * projection = Projection.RECTILINEAR       <br/>
     * imageFX = ImageFX.NONE                    <br/>
     * fov = 60 (min 15, max 110)                <br/>
     * zoom = 0.8                                <br/>
     * sphere mesh 64 x 64, full sphere limits   <br/>
     * <p>
     *
     * @return Created default config.
     */
    public OrionViewConfig createDefaultConfig() {
        OrionViewConfig config = new OrionViewConfig();

        // Simple rectangular sphere as default.
        config.setSphereMeshDensity(64, 64);
        config.setSphereMeshHorizontalLimits(-180.0f, 180.0f);
        config.setSphereMeshVerticalLimits(90.0f, -90.0f);

        // Set config.
        config.setTargetLayout(OrionViewConfig.Layout.FULL);
        config.setSourceLayout(OrionViewConfig.Layout.FULL);
        config.setMapping(OrionViewConfig.Mapping.SPHERE);
        config.setProjection(OrionViewConfig.Projection.RECTILINEAR);
        config.setImageFX(OrionViewConfig.ImageFX.NONE);
        config.setFov(60, 15, 110);
        config.setZoom(.8f);
        config.setDefaultViewRotation(QuatF.fromRotationAxisY(0));

        // Geometry and lens parameters for barrel distortions.
        config.setBarrelLensCenterOffset(0.0f, 0.0f);
        config.setBarrelDistortionCoeffs(1.0f, 0.0f, 0.0f, 0.0f);
        config.setBarrelFillScale(1.0f);

        return config;
    }

    /**
     * Returns a copy of the current configuration.
     * Returned structure can be used as basis in the configuration changes.
     *
     * @return Current config description object.
     */
    public OrionViewConfig getCurrentConfigCopy() {
        OrionViewConfig config = new OrionViewConfig();
        config.set(mCurrentConfig);
        return config;
    }

    /**
     * Setup current configuration with default configuration.
     */
    public final void applyDefaultConfig() {
        try {
            applyConfig(createDefaultConfig());
        } catch (OrionViewConfig.NotSupportedException e) {
            Log.e(TAG, "Default configuration is not supported.");
        }
    }

    /**
     * Apply a new configuration for rendering.
     *
     * @param new_config - The new config.
     * @throws OrionViewConfig.NotSupportedException - exception thrown when a configuration is currently
     *                                               not supported.
     */
    public final void applyConfig(OrionViewConfig new_config) throws OrionViewConfig.NotSupportedException {
        // Check if configuration is supported before applying it.
        checkSupported(new_config);

        // The configuration is always stored. When there is no EGL context, the native side is not
        // touched. The stored configuration is pushed later through onContextStatusChanged(true).
        synchronized (this) {
            // Write current parameters for native handlers.
            mCurrentConfig.set(new_config);

            // A configuration applied before the context exists is not lost. It is applied again
            // from the copy once the context becomes available.
            if (!mEGLContextAvailable) {
                return;
            }
        }

        // The sphere mesh is rebuilt only for sphere mapping. Parts and texture regions are paired
        // by index, so both lists must be the same length.
        if (mCurrentConfig.getMapping() == OrionViewConfig.Mapping.SPHERE) {
            nativeSetSphereMeshDensity(new_config.getSphereMeshCols(), new_config.getSphereMeshRows());
            RectF sphere_limits = new_config.getSphereLimits();
            nativeSetSphereMeshLimits(sphere_limits.top, sphere_limits.bottom, sphere_limits.left, sphere_limits.right);

            nativeResetSphereMeshConfig();

            for (int i = 0; i < new_config.getSphereMeshParts().size(); i++) {
                Rect part = new_config.getSphereMeshParts().get(i);
                RectF tex = new_config.getSphereMeshTextures().get(i);
                nativeAddSphereMeshPart(part.left, part.bottom, part.right, part.top,
                    tex.left, tex.bottom, tex.right, tex.top);
            }
            nativeCommitSphereMeshConfig();
        } else {
            nativeReleaseSphereMesh();
        }

        // Set source limits.
        RectF sphere_limits = new_config.getSphereLimits();
        nativeSetSourceLimits(sphere_limits.top, sphere_limits.bottom, sphere_limits.left, sphere_limits.right);

        // Set viewport limits.
        RectF viewable_scene_limits = new_config.getViewableSceneLimits();
        if (new_config.isViewableLimitEnabledTop()) {
            nativeSetViewableSceneLimitTop(viewable_scene_limits.top);
        } else {
            nativeDisableViewableSceneLimitTop();
        }
        if (new_config.isViewableLimitEnabledBottom()) {
            nativeSetViewableSceneLimitBottom(viewable_scene_limits.bottom);
        } else {
            nativeDisableViewableSceneLimitBottom();
        }
        if (new_config.isViewableLimitEnabledHorizontal()) {
            nativeSetViewableSceneLimitHorizontal(viewable_scene_limits.left, viewable_scene_limits.right);
        } else {
            nativeDisableViewableSceneLimitHorizontal();
        }

        // Settings.
        nativeSetViewportSourceLayout(mCurrentConfig.getSourceLayout().code);
        nativeSetViewportTargetLayout(mCurrentConfig.getTargetLayout().code);
        nativeSetViewportMapping(mCurrentConfig.getMapping().code);
        nativeSetViewportProjection(mCurrentConfig.getProjection().code);
        nativeSetViewportImageFx(mCurrentConfig.getImageFX().code);

        // Sensor fusion parameters.
        if (OrionContext.getInstance() != null) {
            OrionSensorFusion sf = OrionContext.getInstance().GetSensorFusion();
            sf.setViewportFOVDegrees(new_config.getFov(), new_config.getFovMin(), new_config.getFovMax());
            sf.setViewportZoom(new_config.getZoom());
        }

        // Barrel distortion correction.
        nativeSetBarrelImageOffset(mCurrentConfig.getBarrelLeftImageOffsetX(),
            mCurrentConfig.getBarrelLeftImageOffsetY(),
            mCurrentConfig.getBarrelRightImageOffsetX(),
            mCurrentConfig.getBarrelRightImageOffsetY());
        nativeSetBarrelLensCenterOffset(mCurrentConfig.getBarrelLensCenterOffsetX(),
            mCurrentConfig.getBarrelLensCenterOffsetY());
        nativeSetBarrelDistortionCoeffs(mCurrentConfig.getBarrelDistortionCoeffA(),
            mCurrentConfig.getBarrelDistortionCoeffB(),
            mCurrentConfig.getBarrelDistortionCoeffC(),
            mCurrentConfig.getBarrelDistortionCoeffD());
        nativeSetBarrelFillScale(mCurrentConfig.getBarrelFillScale());
    }

    /**
     * Set zoom level for the viewport.
     * Sets the zoom factor for the viewport effect.
     *
     * @param zoom - Zoom factor.
     */
    public void setViewportZoom(float zoom) {
        if (OrionContext.getInstance() != null) {
            OrionSensorFusion sf = OrionContext.getInstance().GetSensorFusion();
            // The sensor fusion may clamp the zoom, so the value it actually applied is stored in
            // the configuration.
            float applied_zoom = sf.setViewportZoom(zoom);
            mCurrentConfig.setZoom(applied_zoom);
        }
    }

    /**
     * Sets source layout mode.
     * Source layout describes how the source image or video buffer contain the scene.
     *
     * @param new_source_layout - New value for source layout.
     * @throws OrionViewConfig.NotSupportedException - exception thrown when a configuration is currently
     *                                               not supported.
     */
    public void setSourceLayout(OrionViewConfig.Layout new_source_layout) throws OrionViewConfig.NotSupportedException {
        // The field is changed first so that checkSupported sees the complete new configuration.
        // On failure the old value is restored before the exception is rethrown.
        OrionViewConfig.Layout old_source_layout = mCurrentConfig.getSourceLayout();
        mCurrentConfig.setSourceLayout(new_source_layout);
        try {
            checkSupported(mCurrentConfig);
            nativeSetViewportSourceLayout(mCurrentConfig.getSourceLayout().code);
        } catch (OrionViewConfig.NotSupportedException ex) {
            // Could not apply new config, revert to original.
            mCurrentConfig.setSourceLayout(old_source_layout);
            throw ex;
        }
    }

    /**
     * Sets target layout mode.
     * Projected source scene will be sent to the target layout in the chosen layout.
     *
     * @param new_target_layout - New target layout.
     * @throws OrionViewConfig.NotSupportedException - exception thrown when a configuration is currently
     *                                               not supported.
     */
    public void setTargetLayout(OrionViewConfig.Layout new_target_layout) throws OrionViewConfig.NotSupportedException {
        OrionViewConfig.Layout old_target_layout = mCurrentConfig.getTargetLayout();
        mCurrentConfig.setTargetLayout(new_target_layout);
        try {
            checkSupported(mCurrentConfig);
            nativeSetViewportTargetLayout(mCurrentConfig.getTargetLayout().code);
        } catch (OrionViewConfig.NotSupportedException | OrionImageView.LicenseVerificationException ex) {
            // Could not apply new config, revert to original.
            mCurrentConfig.setTargetLayout(old_target_layout);
            throw ex;
        }
    }

    /**
     * Set mapping of the inputs.
     * <p>
     * Applies the default configuration with the given mapping.
     *
     * @param mapping_mode - New mapping mode.
     * @throws OrionViewConfig.NotSupportedException - exception thrown when a configuration is currently
     *                                               not supported.
     */
    public void setMapping(OrionViewConfig.Mapping mapping_mode) throws OrionViewConfig.NotSupportedException {
        // Unlike the other setters, this replaces the whole configuration with defaults. The
        // layouts, projection, FOV and zoom are reset as well.
        OrionViewConfig new_config = createDefaultConfig();
        new_config.setMapping(mapping_mode);

        applyConfig(new_config);
        // The config object is replaced only after applyConfig succeeds. If applyConfig throws,
        // the current configuration is left as it was.
        mCurrentConfig = new_config;
    }

    /**
     * Set display projection.
     * Projects input scene to output using desired projection mode.
     *
     * @param projection     - The new projection mode.
     * @throws OrionViewConfig.NotSupportedException - exception thrown when a configuration is currently
     *                                               not supported.
     */
    public void setProjection(OrionViewConfig.Projection projection) throws OrionViewConfig.NotSupportedException {
        OrionViewConfig.Projection old_projection = mCurrentConfig.getProjection();
        mCurrentConfig.setProjection(projection);
        try {
            checkSupported(mCurrentConfig);
            nativeSetViewportProjection(mCurrentConfig.getProjection().code);
        } catch (OrionViewConfig.NotSupportedException ex) {
            // Could not apply new config, revert to original.
            mCurrentConfig.setProjection(old_projection);
            throw ex;
        }
    }

    /**
     * Sets the currently desired image postprocessing filter.
     *
     * @param imageFX - Post filter mode.
     * @throws OrionViewConfig.NotSupportedException - exception thrown when a configuration is currently
     *                                               not supported.
     */
    public void setImageFX(OrionViewConfig.ImageFX imageFX) throws OrionViewConfig.NotSupportedException {
        OrionViewConfig.ImageFX old_image_fx = mCurrentConfig.getImageFX();
        mCurrentConfig.setImageFX(imageFX);
        try {
            checkSupported(mCurrentConfig);
            nativeSetViewportImageFx(mCurrentConfig.getImageFX().code);
        } catch (OrionViewConfig.NotSupportedException ex) {
            // Could not apply new config, revert to original.
            mCurrentConfig.setImageFX(old_image_fx);
            throw ex;
        }
    }

    /**
     * Sets preview image alpha.
     * This setter can be used to make preview image appear or fade.
     * Value of alpha are from 0 to 1, where 1.0 is opaque and 0.0 is fully transparent.
     *
     * @param alpha - New alpha value.
     */
    public void setPreviewAlpha(float alpha) {
        // Alpha is clamped to the range 0 to 1. For example 1.5 becomes 1 and -0.2 becomes 0.
        if (alpha > 1.0f) {
            alpha = 1.0f;
        } else if (alpha < 0.0f) {
            alpha = 0.0f;
        }
        mPreviewAlpha = alpha;
    }

    /**
     * Captures and returns screenshot of render surface. Blocks until the next frame has been
     * captured.
     *
     * @throws OrionImageView.LicenseVerificationException - Exception thrown if feature is not available in your license.
     */
    public final Bitmap captureScreenshot() throws OrionImageView.LicenseVerificationException {
        OrionContext.getInstance().verifyLicenseFeature("screenshots");
        synchronized (mScreenshotLock) {
            try {
                Logger.logD(TAG, "Capturing screenshot...");
                mScreenshotOnNextFrame = true;
                // The calling thread blocks until the next frame is drawn. It must not be the GL
                // thread, or it will wait forever. If interrupted, it keeps its interrupt status
                // and gets no screenshot.
                mScreenshotLock.wait();
                Logger.logD(TAG, "Screenshot ready.");
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return mScreenshot;
    }

    /**
     * Requests a screenshot of render surface. Function returns immediately after request
     * has been submitted.
     * Result can be caught by assigning listener using {@link #setOnScreenshotReadyListener(OnScreenshotReadyListener)}.
     *
     * @throws OrionImageView.LicenseVerificationException - Exception thrown if feature is not available in your license.
     */
    public final void captureScreenshotAsync() throws OrionImageView.LicenseVerificationException {
        OrionContext.getInstance().verifyLicenseFeature("screenshots");
        // The result is delivered only if a listener is set when the frame is captured.
        mScreenshotAsyncOnNextFrame = true;
    }

    /**
     * Check support for desired source layout.
     *
     * @param source_layout - The source layout to be inspected.
     * @throws OrionViewConfig.NotSupportedException - thrown if current feature is not supported.
     */
    private final void checkSupportedSourceLayout(OrionViewConfig.Layout source_layout) throws OrionViewConfig.NotSupportedException {
        if (source_layout == OrionViewConfig.Layout.UNKNOWN) {
            throw new OrionViewConfig.NotSupportedException("Source layout not supported: " + source_layout.getDescription());
        }
    }

    /**
     * Check support for desired target layout.
     *
     * @param target_layout - The target layout to be inspected.
     * @throws OrionViewConfig.NotSupportedException        - thrown if current feature is not supported.
     * @throws OrionImageView.LicenseVerificationException - thrown if current feature is not available in your license.
     */
    private final void checkSupportedTargetLayout(OrionViewConfig.Layout target_layout)
        throws OrionViewConfig.NotSupportedException, OrionImageView.LicenseVerificationException {
        if (target_layout == OrionViewConfig.Layout.UNKNOWN) {
            throw new OrionViewConfig.NotSupportedException("Target layout not supported: " + target_layout.getDescription());
        }
        // Split layouts require a license feature.
        if (target_layout == OrionViewConfig.Layout.SPLIT_HORIZONTAL || target_layout == OrionViewConfig.Layout.SPLIT_VERTICAL) {
            OrionContext.getInstance().verifyLicenseFeature("viewport_split");
        }
    }

    /**
     * Check support for desired mapping.
     *
     * @param mapping - The mapping to be inspected.
     * @throws OrionViewConfig.NotSupportedException        - thrown if current feature is not supported.
     * @throws OrionImageView.LicenseVerificationException - thrown if current feature is not available in your license.
     */
    private final void checkSupportedMapping(OrionViewConfig.Mapping mapping)
        throws OrionViewConfig.NotSupportedException, OrionImageView.LicenseVerificationException {
        if (mapping == OrionViewConfig.Mapping.UNKNOWN) {
            throw new OrionViewConfig.NotSupportedException("Mapping not supported: " + mapping.getDescription());
        }
    }

    /**
     * Check support for desired projection.
     *
     * @param projection - The projection to be inspected.
     * @param config     - The related view configuration.
     * @throws OrionViewConfig.NotSupportedException - thrown if current feature is not supported.
     */
    private final void checkSupportedProjection(OrionViewConfig.Projection projection,
                                                OrionViewConfig config)
        throws OrionViewConfig.NotSupportedException {
        if (projection == OrionViewConfig.Projection.UNKNOWN) {
            throw new OrionViewConfig.NotSupportedException("Projection not supported: " + projection.getDescription());
        }
    }

    /**
     * Check support for desired image FX.
     *
     * @param imageFX - The image FX to be inspected.
     * @param config  - The related view configuration.
     * @throws OrionViewConfig.NotSupportedException - thrown if current feature is not supported.
     */
    private final void checkSupportedImageFX(OrionViewConfig.ImageFX imageFX,
                                             OrionViewConfig config)
        throws OrionViewConfig.NotSupportedException {
        if (imageFX == OrionViewConfig.ImageFX.UNKNOWN) {
            throw new OrionViewConfig.NotSupportedException("Image FX not supported: " + imageFX.getDescription());
        }
    }

    /**
     * @throws OrionViewConfig.NotSupportedException - thrown if current feature is not supported.
     * @see #checkSupportedSourceLayout
     * @see #checkSupportedTargetLayout
     * @see #checkSupportedMapping
     * @see #checkSupportedProjection
     * @see #checkSupportedImageFX
     */
    public final void checkSupported(OrionViewConfig config) throws OrionViewConfig.NotSupportedException {
        checkSupportedSourceLayout(config.getSourceLayout());
        checkSupportedTargetLayout(config.getTargetLayout());
        checkSupportedMapping(config.getMapping());
        checkSupportedProjection(config.getProjection(), config);
        checkSupportedImageFX(config.getImageFX(), config);
    }

    /**
     * Check if desired configuration is supported.
     *
     * @param config - The configuration to be checked for support.
     * @return Support result
     */
    public final boolean isSupported(OrionViewConfig config) {
        try {
            checkSupported(config);
            return true;
        } catch (OrionViewConfig.NotSupportedException ex) {
            return false;
        }
    }

    /**
     * @return Support result
     * @see #isSupported(OrionViewConfig)
     */
    public final boolean isSupportedSourceLayout(OrionViewConfig.Layout source_layout) {
        try {
            checkSupportedSourceLayout(source_layout);
            return true;
        } catch (OrionViewConfig.NotSupportedException ex) {
            return false;
        }
    }

    /**
     * @return Support result
     * @see #isSupported(OrionViewConfig)
     */
    public final boolean isSupportedTargetLayout(OrionViewConfig.Layout target_layout) {
        try {
            // This delegates to the source layout check, so the split layouts pass without any
            // license verification.
            checkSupportedSourceLayout(target_layout);
            return true;
        } catch (OrionViewConfig.NotSupportedException ex) {
            return false;
        }
    }

    /**
     * @return Support result
     * @see #isSupported(OrionViewConfig)
     */
    public final boolean isSupportedMapping(OrionViewConfig.Mapping mapping) {
        try {
            checkSupportedMapping(mapping);
            return true;
        } catch (OrionViewConfig.NotSupportedException | OrionImageView.LicenseVerificationException ex) {
            return false;
        }
    }

    /**
     * @return Support result
     * @see #isSupported(OrionViewConfig)
     */
    public final boolean isSupportedProjection(OrionViewConfig.Projection projection, OrionViewConfig config) {
        try {
            checkSupportedProjection(projection, config);
            return true;
        } catch (OrionViewConfig.NotSupportedException ex) {
            return false;
        }
    }

    /**
     * @return Support result
     * @see #isSupported(OrionViewConfig)
     */
    public final boolean isSupportedImageFX(OrionViewConfig.ImageFX imageFX, OrionViewConfig config) {
        try {
            checkSupportedImageFX(imageFX, config);
            return true;
        } catch (OrionViewConfig.NotSupportedException ex) {
            return false;
        }
    }

    /**
     * Set a (optional) listener for GL context status changes. Application can listen to Orion Context
     * availability easily using this method.
     *
     * @param l - Listener interface
     */
    public void setOnContextStatusChangeListener(
        OnContextStatusChangeListener l) {
        mOnContextStatusChangeListener = l;
    }

    /**
     * Set a (optional) listener to watch view click events.
     *
     * @param l - Listener interface
     */
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    /**
     * Set a (optional) listener to watch pointing events.
     *
     * @param l - Listener interface
     */
    public void setOnPointingListener(OnPointingListener l) {
        mOnPointingListener = l;
    }

    /**
     * Set a (optional) listener for screen capturing. The asynchronous screenshot result is
     * delivered to this listener.
     *
     * @param l - Listener interface
     */
    public void setOnScreenshotReadyListener(OnScreenshotReadyListener l) {
        mOnScreenshotReadyListener = l;
    }

    /**
     * Register a listener for device orientation changes.
     *
     * @param l - Listener interface
     */
    public void registerOrientationChangeListener(OrionSensorFusion.Listener l) {
        OrionContext o = OrionContext.getInstance();
        if (o != null) {
            o.GetSensorFusion().registerOrientationChangeListener(l);
        }
    }

    /**
     * Unregister a listener for device orientation changes.
     *
     * @param l - Listener interface
     */
    public void unregisterOrientationChangeListener(OrionSensorFusion.Listener l) {
        OrionContext o = OrionContext.getInstance();
        if (o != null) {
            o.GetSensorFusion().unregisterOrientationChangeListener(l);
        }
    }

    /**************************
     * Tags
     **************************/

    /**
     * Create new tag. Tag data is kept so that the tag can be recreated with a new rendering surface.
     *
     * @param tag_uid - Tag integer identifier.
     * @throws OrionImageView.LicenseVerificationException - Exception thrown if feature is not available in your license.
     */
    public final void createTag(final int tag_uid) throws OrionImageView.LicenseVerificationException {
        OrionContext.getInstance().verifyLicenseFeature("tags");
        // Creating a tag again keeps its existing stored data and only recreates it on the native
        // side.
        if (!mTags.containsKey(tag_uid)) {
            mTags.put(tag_uid, new TagData());
        }
        OrionContext.getInstance().createTag(tag_uid);
    }

    /**
     * Forget the stored data of a tag.
     *
     * @param tag_uid - Tag identifier.
     */
    public void deleteTag(int tag_uid) {
        // Only the stored data is removed. The native tag is left as it is until the next surface
        // creation, which deletes all native tags.
        if (mTags.containsKey(tag_uid)) {
            mTags.remove(tag_uid);
        }
    }

    /**
     * Delete all existing tags.
     */
    public void deleteAllTags() {
        mTags.clear();
        OrionContext.getInstance().deleteAllTags();
    }

    /**
     * Hide tag from the rendered scene.
     *
     * @param tag_uid - Tag identifier.
     */
    public void hideTag(int tag_uid) {
        if (mTags.containsKey(tag_uid)) {
            // Hiding clears the stored location and rotation, so getTagLocation returns null
            // afterwards and the tag stays hidden when the surface is recreated.
            mTags.get(tag_uid).location = null;
            mTags.get(tag_uid).rotation = null;
        }
        OrionContext.getInstance().hideTag(tag_uid);
    }

    /**
     * Hide all tags from the rendered scene.
     */
    public void hideAllTags() {
        for (TagData data : mTags.values()) {
            data.location = null;
            data.rotation = null;
        }
        OrionContext.getInstance().hideAllTags();
    }

    /**
     * Set tag location. The tag must have been created.
     * Locations shorter than 0.01 are ignored.
     *
     * @param tag_uid  - Tag identifier.
     * @param location - New location, normalized by this call.
     */
    public void setTagLocation(int tag_uid, Vec3F location) {
        // Vectors shorter than 0.01 are ignored because they have no usable direction to
        // normalise. The caller's vector is then normalised in place.
        if (location.length() < 0.01) {
            return;
        }
        location.setUnit();
        if (mTags.containsKey(tag_uid)) {
            mTags.get(tag_uid).location = location;
            mTags.get(tag_uid).rotation = null; // Location overrides rotation.
        }
        OrionContext.getInstance().setTagLocation(tag_uid, location);
    }

    /**
     * Set tag location. The tag must have been created.
     *
     * @param tag_uid - Tag identifier.
     * @param x       - X coordinate.
     * @param y       - Y coordinate.
     * @param z       - Z coordinate.
     */
    public void setTagLocation(int tag_uid, float x, float y, float z) {
        setTagLocation(tag_uid, new Vec3F(x, y, z));
    }

    /**
     * Set tag rotation. The tag must have been created.
     *
     * @param tag_uid  - Tag identifier.
     * @param rotation - The new rotation.
     */
    public void setTagRotation(int tag_uid, QuatF rotation) {
        if (mTags.containsKey(tag_uid)) {
            mTags.get(tag_uid).rotation = rotation;
            Vec3F pos = new Vec3F(0, 0, -1);
            Matrix33f m = Matrix33f.fromQuaternion(rotation);
            pos.setMultiply(m, pos);
            mTags.get(tag_uid).location = pos;
        }
        OrionContext.getInstance().setTagRotation(tag_uid, rotation);
    }

    /**
     * Set tag asset filename. The tag must have been created.
     *
     * @param tag_uid        - Tag identifier.
     * @param assetFilename - Asset filename
     */
    public void setTagAssetFilename(int tag_uid, String assetFilename) {
        if (mTags.containsKey(tag_uid)) {
            mTags.get(tag_uid).assetFilename = assetFilename;
        }
        OrionContext.getInstance().setTagAssetFilename(tag_uid, assetFilename);
    }

    /**
     * Set tag texture. The tag must have been created. A vertically flipped copy of the bitmap
     * is used and the given bitmap is recycled.
     *
     * @param tag_uid - Tag identifier.
     * @param bitmap  - The new bitmap.
     */
    public void setTagBitmap(int tag_uid, Bitmap bitmap) {

        Matrix im = new Matrix();
        // Flips the bitmap about its horizontal centre line, because GL texture rows run
        // bottom-up.
        im.postScale(1.0f, -1.0f, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
        Bitmap flip_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), im, true);
        // The caller's bitmap is recycled and must not be used after this call.
        bitmap.recycle();

        if (mTags.containsKey(tag_uid)) {
            mTags.get(tag_uid).bitmap = flip_bitmap;
        }
        OrionContext.getInstance().setTagBitmap(tag_uid, flip_bitmap, false);
    }

    /**
     * Set tag scale. The tag must have been created.
     *
     * @param tag_uid  - The tag identifier.
     * @param scale_x  - Horizontal scale.
     * @param scale_y  - Vertical scale.
     */
    public void setTagScale(int tag_uid, float scale_x, float scale_y) {
        if (mTags.containsKey(tag_uid)) {
            mTags.get(tag_uid).scaleX = scale_x;
            mTags.get(tag_uid).scaleY = scale_y;
        }
        OrionContext.getInstance().setTagScale(tag_uid, scale_x, scale_y);
    }

    /**
     * Set tag alpha. The tag must be created.
     * This alters how tag is mixed in to the rendered image.
     *
     * @param tag_uid - The tag identifier.
     * @param alpha   - The alpha value.
     */
    public void setTagAlpha(int tag_uid, float alpha) {
        if (mTags.containsKey(tag_uid)) {
            mTags.get(tag_uid).alpha = alpha;
        }
        OrionContext.getInstance().setTagAlpha(tag_uid, alpha);
    }

    /**
     * Set tag translation. The tag must have been created.
     *
     * @param tag_uid - The tag identifier.
     * @param trans_x - X translation.
     * @param trans_y - Y translation.
     */
    public void setTagTranslation(int tag_uid, float trans_x, float trans_y) {
        if (mTags.containsKey(tag_uid)) {
            mTags.get(tag_uid).transX = trans_x;
            mTags.get(tag_uid).transY = trans_y;
        }
        OrionContext.getInstance().setTagTranslation(tag_uid, trans_x, trans_y);
    }

    /**
     * Returns the stored location of a tag.
     *
     * @param tag_uid - The tag identifier.
     * @return Tag location, or null if unknown or hidden.
     */
    public Vec3F getTagLocation(int tag_uid) {
        if (mTags.containsKey(tag_uid)) {
            return mTags.get(tag_uid).location;
        } else {
            return null;
        }
    }

    /**
     * Orion 360 view touch handler. Supports 1 finger swipes, click detection and
     * 2 finger zoom and rotation.
     *
     * @param ev - The touch event.
     * @return Processing state
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        // Masking removes the pointer index bits, so a pointer down or up for any finger maps to
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        final int actionCode = action & MotionEvent.ACTION_MASK;
        // Normalises the touch point by half of the longer view side. On a 1920x1080 view the
        // scale is 960, so the centre is (0, 0), the long edges are at ±1, and the short edges are
        // at about ±0.56. The y axis is flipped so that up is positive.
        float scale = (getWidth() > getHeight() ? getWidth() : getHeight()) / 2;
        float nx = (ev.getX(0) - getWidth() / 2) / scale;
        float ny = -(ev.getY(0) - getHeight() / 2) / scale;
        PointF pointer_coordinates = new PointF(nx, ny);

        // Without an Orion context the event is still reported as consumed, so the touch is
        // swallowed and never reaches views underneath.
        if (OrionContext.getInstance() == null) {
            return true;
        }

        Vec3F perspective_coordinates = OrionContext.getInstance().GetSensorFusion().getPerspectiveCoordinates(nx, ny);
        Vec3F scene_coordinates = OrionContext.getInstance().GetSensorFusion().getSceneCoordinates(nx, ny);

        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                mTouchFirst.set(ev.getX(0), ev.getY(0));
                mTouch.set(mTouchFirst);
                mTouchMode = TOUCH_CLICK;
                // Inform application about pointing event.
                if (mOnPointingListener != null) {
                    mOnPointingListener.onPointingBegins(this, pointer_coordinates, perspective_coordinates, scene_coordinates);
                }
                OrionContext.getInstance().GetSensorFusion().setPointerCount(1);
                break;

            case MotionEvent.ACTION_MOVE:
                mTouch.set(ev.getX(), ev.getY());

                // Update touch state.
                if (mTouchMode == TOUCH_CLICK) {
                    double displacement = Math.sqrt(
                        Math.pow(mTouch.x - mTouchFirst.x, 2) +
                            Math.pow(mTouch.y - mTouchFirst.y, 2));

                    // The movement must go past the hysteresis before a press becomes a drag.
                    // Until then, releasing the finger counts as a click.
                    if (displacement > TOUCH_DRAG_HYSTERESIS) {
                        mTouchMode = TOUCH_DRAG;
                    }
                } else if (mTouchMode == TOUCH_DRAG) {
                    touchScroll(mTouchLast.x, mTouchLast.y, mTouch.x, mTouch.y);
                } else if (mTouchMode == TOUCH_ZOOM) {
                    PointF d =
                        new PointF(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
                    float ad = d.length();
                    // Distances of 10 pixels or less are ignored for zoom, which keeps the ratio
                    // from blowing up when the fingers nearly touch. The distance is still
                    // recorded below as the baseline for the next move.
                    if (ad > 10.0f) {
                        // This is a relative factor from the previous move event, not from the
                        // gesture start. For example going from 200 to 220 pixels gives 1.1.
                        float scale_rel = ad / mDoubleTouchDistance;
                        float ret_zoom =
                            OrionContext.getInstance().GetSensorFusion().increaseViewportZoom(scale_rel);
                        // The zoom returned after clamping is kept in the configuration so that it
                        // survives a context recreation.
                        mCurrentConfig.setZoom(ret_zoom);
                    }
                    mDoubleTouchDistance = ad;

                    // The rotation is the change in angle of the vector between the two fingers
                    // since the last event, in radians. Its sign is previous angle minus current
                    // angle.
                    double rot_val = Math.atan2(mTouchPreviousVector.y, mTouchPreviousVector.x) -
                        Math.atan2(d.y, d.x);
                    OrionContext.getInstance().GetSensorFusion().applyRotation((float) rot_val);
                    mTouchPreviousVector = d;
                    mTouchMid.set((ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
                    touchScroll(mTouchMidLast.x, mTouchMidLast.y, mTouchMid.x, mTouchMid.y);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mOnClickListener != null && mTouchMode == TOUCH_CLICK) {
                    mOnClickListener.onClick(this, ev);
                }
                if (mOnPointingListener != null) {
                    mOnPointingListener.onPointingEnds(this, pointer_coordinates, perspective_coordinates, scene_coordinates);
                }
                mTouchMode = TOUCH_NONE;
                OrionContext.getInstance().GetSensorFusion().setPointerCount(0);
                break;

            // Lifting one of two fingers ends zoom mode instead of going back to dragging, so the
            // remaining finger does not scroll until it is pressed again.
            case MotionEvent.ACTION_POINTER_UP:
                mTouchMode = TOUCH_NONE;
                OrionContext.getInstance().GetSensorFusion().setPointerCount(1);
                break;

            // Zoom and rotation start only when the two fingers are more than 10 pixels apart.
            // Otherwise the previous mode continues.
            case MotionEvent.ACTION_POINTER_DOWN:
                // Start zoom action.
                mTouchPreviousVector.set(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
                mDoubleTouchDistance = mTouchPreviousVector.length();
                mTouchInitialDist = mDoubleTouchDistance;

                mTouchMid.set((ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
                mTouchMidLast.set(mTouchMid);

                if (mTouchInitialDist > 10.0f) {
                    mTouchMode = TOUCH_ZOOM;
                }

                OrionContext.getInstance().GetSensorFusion().setPointerCount(2);
                break;
            default:
                break;
        }
        // The last positions are updated after every event, so the next ACTION_MOVE scrolls only
        // by the delta since this event.
        mTouchLast.set(mTouch);
        mTouchMidLast.set(mTouchMid);
        return true;
    }

    /**
     * Scrolls a viewport.
     * <p>
     * Moves a scroll point on viewport representation.
     *
     * @param x1 - previous x position (on screen)
     * @param y1 - previous y position (in screen)
     * @param x2 - new x postion (on screen)
     * @param y2 - new y position (on screen)
     */
    private void touchScroll(float x1, float y1, float x2, float y2) {
        // Maps screen pixels to -1..1 on each axis separately, with y pointing up. This differs
        // from the scaling in onTouchEvent, which uses the longer side for both axes.
        float fx1 = (2 * x1 - getWidth()) / getWidth();
        float fy1 = (-2 * y1 + getHeight()) / getHeight();
        float fx2 = (2 * x2 - getWidth()) / getWidth();
        float fy2 = (-2 * y2 + getHeight()) / getHeight();

        OrionContext o = OrionContext.getInstance();
        if (o != null) {
            o.GetSensorFusion().applyScroll(fx1, fy1, fx2, fy2);
        }
    }

    /********************
     * Preview image loader
     ********************/

    /**
     * Sets preview image using absolute path as string.
     */
    public final void setPreviewImagePath(final String path) throws OrionImageView.LicenseVerificationException {
        setPreviewImageURI(Uri.parse(path));
    }

    /**
     * Sets preview image URI. NOTE THAT this is currently limited to locally stored files
     * using one of the Android supported formats.
     */
    public final synchronized void setPreviewImageURI(final Uri uri) throws OrionImageView.LicenseVerificationException {
        OrionContext.getInstance().verifyLicenseFeature("preview_image");
        Logger.logI(TAG, "setPreviewImageURI(), URI =  " + uri.getPath());
        OrionContext.getInstance().verifyLicense();

        mPreviewImageUri = uri;
        mPreviewTextureLoadOnNextFrame = true;
    }

    /**
     * Returns preview image URI
     */
    public Uri getPreviewImageUri() {
        return mPreviewImageUri;
    }

    /** Create GL texture for desired image URI. */
    private int createPreviewTexture() {
        // Make sure GL texture is not recreated.
        if (mPreviewTextureID != 0) {
            return mPreviewTextureID;
        }
        Logger.logD(TAG, "createPreviewTexture(), thread = " + Thread.currentThread().getName());

        // Resolve maximum supported texture size.
        int[] textureSize = new int[1];
        // The maximum texture size must be known before loadPreviewTexture downsamples the image
        // to fit it.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, textureSize, 0);
        mMaxTextureSize = textureSize[0];

        // Log maximum texture size and store it in the preferences.
        Logger.logD(TAG, "Maximum texture size: " + mMaxTextureSize);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("MAX_TEXTURE_SIZE", mMaxTextureSize);
        prefsEditor.commit();

        int[] texture_handles = new int[1];

        // Allocate the preview texture.
        GLES20.glGenTextures(1, texture_handles, 0);
        checkGlError("glGenTextures");
        mPreviewTextureID = texture_handles[0];
        // A texture id of 0 means allocation failed. In that case nothing is bound and no preview
        // is set.
        if (mPreviewTextureID == 0) {
            Logger.logW(TAG, "Could not create texture!");
            return 0;
        } else {
            Logger.logD(TAG, "GL Texture created:" + mPreviewTextureID);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPreviewTextureID);
        checkGlError("glBindTexture " + mPreviewTextureID);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        checkGlError("glTexParameterf GL_TEXTURE_MIN_FILTER GL_NEAREST");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        checkGlError("glTexParameterf GL_TEXTURE_MAG_FILTER GL_LINEAR");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameteri GL_TEXTURE_WRAP_S GL_CLAMP_TO_EDGE");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameteri GL_TEXTURE_WRAP_T GL_CLAMP_TO_EDGE");

        // Load the preview image into the texture.
        loadPreviewTexture();

        // Bind texture as viewport background.
        nativeSetViewportPreviewTexture(mPreviewTextureID);

        // Vertical flip.
        setVerticalFlip(mPreviewSTMatrix);
        nativeSetPreviewSTMatrix(mPreviewSTMatrix);
        return mPreviewTextureID;
    }

    protected void releaseTextures() {
        // Log the current EGL context and delete the preview texture.
        Logger.logD(TAG, "Releasing textures, thread = " + Thread.currentThread().getName());

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();
        Logger.logV(TAG, "eglContext: " + eglContext);

        if (mPreviewTextureID != 0) {
            int[] textures = new int[1];
            textures[0] = mPreviewTextureID;
            GLES20.glDeleteTextures(textures.length, textures, 0);
            mPreviewTextureID = 0;
        }
    }

    /**
     * Resolves how to load specified image assigned as preview URI. NOTE THAT only
     * local files are supported.
     */
    private void loadPreviewTexture() {
        if (mPreviewTextureID == 0) {
            // Could not resolve GL Texture slot.
            return;
        }

        if (mPreviewImageUri != null) {
            final String path = mPreviewImageUri.getPath();
            // Only paths under external storage or the app's files directory are loaded. Any other
            // path is rejected.
            if (path.startsWith(Environment.getExternalStorageDirectory().getPath()) ||
                path.startsWith(mContext.getFilesDir().getPath())) {
                final File previewFile = new File(path);
                loadTextureFromImageFile(previewFile);
            } else {
                Logger.logE(TAG, "Cannot load texture. " +
                    "Not a local file, and downloading is not " +
                    "supported yet");
            }
        }
    }

    /**
     * Loads texture image from file. Supported formats are format supported by Android platform.
     * The image is downsampled until it fits the maximum texture size.
     */
    protected void loadTextureFromImageFile(File source) {
        if (!source.isFile()) {
            Logger.logE(TAG, "Cannot load texture. Source file does not exist, " +
                "or is not a file. Uri = " + source.getPath());
            return;
        }

        // Estimate desired resolution.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);

        // With inJustDecodeBounds set, only outWidth and outHeight are filled in. The bitmap is
        // decoded afterwards with the chosen sample size.
        options.inSampleSize = 1;
        int sampled_width = options.outWidth / options.inSampleSize;
        int sampled_height = options.outHeight / options.inSampleSize;
        // Halves the decoded size until both sides fit mMaxTextureSize, doubling inSampleSize each
        // step. For example a 8000x4000 image with a 4096 limit becomes sample size 2, which gives
        // 4000x2000. If mMaxTextureSize is still -1 or 0 because no texture was created, the loop
        // never ends for any image with a positive size.
        while (sampled_width > mMaxTextureSize || sampled_height > mMaxTextureSize) {
            options.inSampleSize *= 2;
            sampled_width /= 2;
            sampled_height /= 2;
        }
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(source.getPath(), options);

        if (bitmap == null) {
            Logger.logE(TAG, "Cannot load texture. Could not decode bitmap. Uri = " + source.getPath());
            return;
        }

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("texImage2D");
        // outWidth and outHeight are read after the second decode, so they hold the downsampled
        // size, not the size of the file.
        mImageWidth = options.outWidth;
        mImageHeight = options.outHeight;
        mImageSizeChanged = true;
        bitmap.recycle();
    }

    /**
     * Sets the given texture matrix to a vertical flip.
     */
    protected void setVerticalFlip(float[] mtx) {
        mtx[0] = 1;
        mtx[1] = 0;
        mtx[2] = 0;
        mtx[3] = 0;
        mtx[4] = 0;
        mtx[5] = -1;
        mtx[6] = 0;
        mtx[7] = 0;
        mtx[8] = 0;
        mtx[9] = 0;
        mtx[10] = 1;
        mtx[11] = 0;
        mtx[12] = 0;
        mtx[13] = 1;
        mtx[14] = 0;
        mtx[15] = 1;
    }

    /**
     * GLES 2 error check.
     * Example checkGlError("glCompileShader");
     */
    protected void checkGlError(String op) {
        int error;

        // glGetError can hold several flags, so it is drained until GL_NO_ERROR and every error is
        // logged.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Logger.logE(TAG, op + ": glError " + error);
        }
    }

    private float[] getModelCoordinates(float x, float y) {
        return null;
    }

    private float[] getViewingCoordinates(float x, float y) {
        return null;
    }

    /***************************
     * Event emitters
     ***************************/

    /** Hook for subclasses; does nothing by default. */
    protected void onSurfaceAvailable() {
    }

    /**
     * Display rotation changes are ignored.
     */
    @Override
    public void onDeviceDisplayRotationChanged(int rotation) {

    }

    /*******************************
     * EGLContextFactory handler.
     *******************************/
    private class ContextFactory implements EGLContextFactory {
        private final static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            Logger.logD(TAG, "creating OpenGL ES 2.0 context, " + "thread = " + Thread.currentThread().getName());

            // Notify native renderer. EGL context created now.
            nativeOnSurfaceCreated();

            // 0x3098 is the value of EGL_CONTEXT_CLIENT_VERSION, which EGL10 does not define. It
            // requests an OpenGL ES 2 context.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);

            // Setup context status parameters.
            if (egl.eglGetError() == EGL10.EGL_SUCCESS) {
                // Surface must be created first.
                boolean is_created = mSurfaceCreated && mEGLContextAvailable;
                boolean is_surface_created = mSurfaceCreated;

                mEGLContextAvailable = true;

                // Status is updated, if surface was created already.
                if (is_surface_created && !is_created) {
                    onContextStatusChanged(true);
                }
            } else {
                Logger.logE(TAG, "Could not create EGL context: error = " + egl.eglGetError());
            }

            // Register orientation callback.
            registerOrientationChangeListener(OrionSurfaceView.this);

            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            Logger.logD(TAG, "Destroying EGL context, " + "thread = " + Thread.currentThread().getName());
            // The flags are cleared before reporting unavailability, so a later context and
            // surface pair will report availability again.
            mEGLContextAvailable = false;
            mSurfaceCreated = false;

            // The assets are released and the preview texture id is reset while the context is
            // still alive, before eglDestroyContext runs.
            onContextStatusChanged(false);
            egl.eglDestroyContext(display, context);
            nativeOnSurfaceDestroyed();

            // Unregister callback.
            unregisterOrientationChangeListener(OrionSurfaceView.this);
        }
    }

    /*******************************
     * JNI Native Methods
     *******************************/
    protected native void nativeSetSourceSize(int width, int height);

    protected native void nativeSetSTMatrix(float[] mtx);

    private native void nativeOnResume();

    private native void nativeOnPause();

    private native void nativeOnSurfaceCreated();

    private native void nativeOnSurfaceDestroyed();

    private native void nativeLoadAssets(AssetManager mgr);

    private native void nativeReleaseAssets();

    protected native void nativeSetSourceLimits(float top, float bottom, float left, float right);

    protected native void nativeSetViewportTexture(int target, int tex);

    protected native void nativeSetViewportPreviewTexture(int tex);

    protected native void nativeSetPreviewSTMatrix(float[] mtx);

    private native void nativeSetViewableSceneLimitTop(float y);

    private native void nativeSetViewableSceneLimitBottom(float y);

    private native void nativeSetViewableSceneLimitHorizontal(float left, float right);

    private native void nativeDisableViewableSceneLimitTop();

    private native void nativeDisableViewableSceneLimitBottom();

    private native void nativeDisableViewableSceneLimitHorizontal();

    private native void nativeSetSphereMeshDensity(int cols, int rows);

    private native void nativeSetSphereMeshLimits(float ttop, float tbottom, float tleft, float tright);

    private native void nativeResetSphereMeshConfig();

    private native void nativeAddSphereMeshPart(int oleft, int obottom, int oright, int otop,
                                                float tleft, float tbottom, float tright, float ttop);

    private native void nativeCommitSphereMeshConfig();

    private native void nativeReleaseSphereMesh();

    private native void nativeSetViewportSize(int width, int height);

    private native void nativeSetViewportSourceLayout(int layout);

    private native void nativeSetViewportTargetLayout(int layout);

    private native void nativeSetViewportMapping(int mapping);

    private native void nativeSetViewportProjection(int projection);

    private native void nativeSetViewportImageFx(int imageFx);

    protected native void nativeSetPreviewAlpha(float alpha);

    private native void nativeSetBarrelImageOffset(float left_x, float left_y, float right_x, float right_y);

    private native void nativeSetBarrelLensCenterOffset(float x, float y);

    private native void nativeSetBarrelDistortionCoeffs(float a, float b, float c, float d);

    private native void nativeSetBarrelFillScale(float scale);

    protected native void nativeRenderFrame();
}
