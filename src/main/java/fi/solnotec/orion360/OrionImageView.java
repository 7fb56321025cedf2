package fi.solnotec.orion360;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.AttributeSet;

import fi.solnotec.log.Logger;

import java.io.File;
import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * OrionImageView extends {@link OrionSurfaceView} and it's used to
 * render 360 images.
 */
public class OrionImageView extends OrionSurfaceView {

    private static final String TAG = "OrionImageView";

    /**
     * Zero means no texture. GL never returns 0 as a generated texture name, so code here uses it
     * as the unset marker.
     */
    int mTextureID = 0;
    private volatile Uri mImageUri = null;
    private volatile boolean mTextureLoadOnNextFrame = false;

    public interface OnScreenshotReadyListener {
        void onScreenshotReady(OrionImageView view, Bitmap screenshot);
    }

    public OrionImageView(Context context) {
        super(context);
        Logger.logD(TAG, "OrionImageView - constructor");
    }

    public OrionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.logD(TAG, "OrionImageView - 2 parameter constructor");
    }

    public void onPause() {
        Logger.logD(TAG, "onPause");
        super.onPause();
    }

    public void onResume() {
        Logger.logD(TAG, "onResume");
        super.onResume();
    }

    public void onStart() {
        Logger.logD(TAG, "onStart");
    }

    public void onStop() {
        Logger.logD(TAG, "onStop");
    }

    public void onDestroy() {
        Logger.logD(TAG, "onDestroy");
    }

    /**
     * Update the context status, for instance creates the texture when a new
     * GL context is available or resets it when the context was lost.
     *
     * @param state True when a new context is available, false when old context
     *               is released.
     */
    @Override
    public synchronized void onContextStatusChanged(boolean state) {
        Logger.logD(TAG, "onContextStatusChanged(): available = " + state + ", thread = " + Thread.currentThread().getName());

        super.onContextStatusChanged(state);

        // The texture is built on the GL thread as soon as a context exists. When the context is
        // lost, the old id is only forgotten and not deleted, because the GL name died with the
        // context.
        if (state) {
            // OpenGL context is now available
            createTexture2D();
        } else {
            // Reset texture IDs as they are no longer valid
            mTextureID = 0;
        }
    }

    /**
     * Creates a 2D texture which is associated to this surface view.
     *
     * @return unique ID of the texture, or 0 if failed to create.
     */
    private int createTexture2D() {
        // Makes the call idempotent, so onContextStatusChanged and onDrawFrame can both call it
        // without leaking textures.
        if (mTextureID != 0) {
            // 2D texture already created
            return mTextureID;
        }

        Logger.logD(TAG, "createTexture2D(), thread = " + Thread.currentThread().getName());
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        mTextureID = textures[0];
        if (mTextureID == 0) {
            Logger.logW(TAG, "Could not create texture!");
            return 0;
        }

        Logger.logD(TAG, "GL Texture created:" + mTextureID);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
        checkGlError("glBindTexture " + mTextureID);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        checkGlError("glTexParameterf GL_TEXTURE_MIN_FILTER GL_NEAREST");

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        checkGlError("glTexParameterf GL_TEXTURE_MAG_FILTER GL_LINEAR");

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameteri GL_TEXTURE_WRAP_S GL_CLAMP_TO_EDGE");

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameteri GL_TEXTURE_WRAP_T GL_CLAMP_TO_EDGE");

        loadTexture();
        nativeSetViewportTexture(GLES20.GL_TEXTURE_2D, mTextureID);

        // The image rows reach GL in the opposite vertical order, so the ST matrix is flipped
        // before it goes to native code.
        setVerticalFlip(mSTMatrix);
        nativeSetSTMatrix(mSTMatrix);

        return mTextureID;
    }

    /**
     * Release textures.
     */
    @Override
    protected void releaseTextures() {
        Logger.logD(TAG, "Releasing textures, thread = " + Thread.currentThread().getName());
        Logger.logV(TAG, "eglContext: " + ((EGL10) EGLContext.getEGL()).eglGetCurrentContext());

        if (mTextureID != 0) {
            int[] textures = new int[1];
            textures[0] = mTextureID;
            GLES20.glDeleteTextures(1, textures, 0);
            mTextureID = 0;
        }
        super.releaseTextures();
    }

    private void loadTexture() {
        if (mTextureID == 0) {
            Logger.logE(TAG, "Failed to load image to texture ID=0");
            return;
        }
        if (mImageUri == null) {
            Logger.logE(TAG, "Failed to load image  from URI=NULL");
            return;
        }

        try {
            String scheme = mImageUri.getScheme();

            // A bare path such as "/sdcard/pano.jpg" parses with no scheme and is read as a local
            // file.
            if (scheme == null) {
                // Assume local file
                loadTextureFromImageFile(new File(mImageUri.getPath()));
            }
            else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
                // TODO: Support expansion files
                Logger.logE(TAG, "Loading an image from an expansion file is not yet supported.");
            }
            else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
                // TODO: Support loading image from Android resource files
                Logger.logE(TAG, "Loading an image from android resource file is not yet supported.");
            }
            else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
                String authority = mImageUri.getAuthority();
                String path = mImageUri.getPath();

                if (authority.equalsIgnoreCase("android_asset")) {
                    path = mImageUri.getPath().replaceFirst("/", "");
                    AssetFileDescriptor afd = mContext.getAssets().openFd(path);

                    // TODO: Support reading asset files
                    Logger.logE(TAG, "Loading an image from an asset file is not yet supported.");
                    afd.close();
                }
                else if (authority.equals("") && path.startsWith("/android_asset/")) {
                    path = mImageUri.getPath().replaceFirst("/android_asset/", "");
                    AssetFileDescriptor afd = mContext.getAssets().openFd(path);

                    // TODO: Support reading asset files
                    Logger.logE(TAG, "Loading an image from an asset file is not yet supported.");
                    afd.close();
                }
                else {
                    loadTextureFromImageFile(new File(this.mImageUri.getPath()));
                }
            }
            else if (scheme.equalsIgnoreCase("assets")) {
                String file = mImageUri.getAuthority() + mImageUri.getPath();
                AssetFileDescriptor afd = mContext.getAssets().openFd(file);

                // TODO: Support reading asset files
                Logger.logE(TAG, "Loading an image from an asset file is not yet supported.");

                afd.close();
            }
            else {
                // URI is URL
                // TODO: Support loading images from a cloud
                Logger.logE(TAG, "Loading an image from a URL is not yet supported.");
            }
        } catch (IOException e) {
            Logger.logE(TAG, "Failed to load image from " + mImageUri, e);
        }
    }

    /**
     * Called by {@link GLSurfaceView}, do not call directly.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        // Loading happens here because GL calls need the render thread's context. setImageURI may
        // run on any thread and only sets this flag.
        if (mTextureLoadOnNextFrame) {
            mTextureLoadOnNextFrame = false;
            // A value far above any real size forces the base class to treat the next texture as
            // needing an update.
            mRequiredTextureSize = 999999; // Force texture update

            Logger.logD(TAG, "Recreate texture and load file " + mImageUri);
            // Release comes before create because createTexture2D does nothing while mTextureID is
            // nonzero.
            releaseTextures();
            createTexture2D();
        }

        // Size fields may be written by other threads, so they are read and cleared under the same
        // lock as the writer.
        synchronized (this) {
            if (mImageSizeChanged) {
                nativeSetSourceSize(mImageWidth, mImageHeight);
                mImageSizeChanged = false;
            }
        }

        nativeRenderFrame();
        super.onDrawFrame(unused);
    }

    /**
     * Returns current image size in pixels.
     *
     * @return image width and height
     */
    public Dimension getImageDimensions() {
        return new Dimension(mImageWidth, mImageHeight);
    }

    /**
     * Sets the image to be shown in this view from a path or URI string.
     * The image is loaded on the next frame.
     *
     * @param filename path or URI string of the image
     */
    public final void setImagePath(String filename)
            throws OrionImageView.LicenseVerificationException {
        setImageURI(Uri.parse(filename));
    }

    /**
     * The license is checked first. If it throws, the current URI and the pending reload stay as
     * they were.
     */
    public final synchronized void setImageURI(Uri uri)
            throws OrionImageView.LicenseVerificationException {
        Logger.logI(TAG, "setImageURI(), URI =  " + uri.getPath());
        OrionContext.getInstance().verifyLicense();
        mImageUri = uri;
        mTextureLoadOnNextFrame = true;
    }

    /**
     * Get current image URI
     * @return URI of the current image, or null if not set
     */
    public Uri getImageUri() {
        return mImageUri;
    }

    public static class LicenseVerificationException extends RuntimeException {
        static final long serialVersionUID = 1L;
        public String[] validationReports = new String[0];
       
        public LicenseVerificationException(Throwable e) {
            super(e);
        }

        public LicenseVerificationException(String message) {
            super(message);
        }

        public LicenseVerificationException(String message,
                                            String[] validationReports) {
            super(message);
            this.validationReports = validationReports;
        }
    }
}
