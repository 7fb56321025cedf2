package fi.solnotec.orion360;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.Surface;

import fi.solnotec.log.Logger;

import javax.microedition.khronos.opengles.GL10;

/**
 * OrionVideoView extends {@link OrionSurfaceView} and it's used to
 * render 360 videos, played by an {@link OrionVideoPlayerAsync}.
 */
public class OrionVideoView extends OrionSurfaceView
    implements OrionVideoPlayerAsync.MessageListener {

    private static final String TAG = "OrionVideoView";

    /**
     * Created in every constructor, so it is never null once the view exists.
     */
    OrionVideoPlayerAsync mPlayer;

    /**
     * Zero means no texture, as in {@link OrionImageView}.
     */
    int mTextureID = 0;
    private SurfaceTexture mSurfaceTexture = null;
    private Uri mVideoUri = null;

    public OrionVideoView(Context context) {
        super(context);
        Logger.logD(TAG, "OrionVideoView - constructor");
        createPlayer(context);
    }

    public OrionVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.logD(TAG, "OrionVideoView - 2 parameter constructor");
        createPlayer(context);
    }

    private void createPlayer(Context context) {
        mPlayer = new OrionVideoPlayerAsync(context);
        // The view receives the player's messages, among them the video size.
        mPlayer.setOrionVideoPlayerMessageListener(this);
    }

    /**
     * The player is released before the base class releases the surface it draws into. It is
     * initialized again when the GL context is available again.
     */
    @Override
    public void onPause() {
        Logger.logD(TAG, "onPause");
        mPlayer.uninitializePlayer(false);
        super.onPause();
    }

    /**
     * Update the context status: creates the video texture and the player surface when a new GL
     * context is available, or forgets the texture when the context was lost.
     *
     * @param state True when a new context is available, false when old context
     *               is released.
     */
    @Override
    public synchronized void onContextStatusChanged(boolean state) {
        Logger.logD(TAG, "onContextStatusChanged(): available = " + state + ", thread = " + Thread.currentThread().getName());

        // The base class handles the status first; the texture follows.
        super.onContextStatusChanged(state);

        if (state) {
            createVideoTexture();
        } else {
            // Only forgotten, not deleted: the id belonged to the lost context, and zero lets the
            // next context create a texture again.
            mTextureID = 0;
        }
    }

    /**
     * Creates the external texture that the player draws into, and the surface on it.
     */
    private void createVideoTexture() {
        // A texture already exists for this context, so a repeated status change creates no second
        // one.
        if (mTextureID != 0) {
            return;
        }

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        mTextureID = textures[0];
        // Zero is never a valid texture name; the id stays zero, no player is initialized, and the
        // next context tries again.
        if (mTextureID == 0) {
            Logger.logW(TAG, "Could not create texture!");
            return;
        }

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
        checkGlError("glBindTexture " + mTextureID);
        // External textures take only NEAREST or LINEAR filtering, with no mipmaps.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        checkGlError("glTexParameterf");

        // The player decodes into mPlayerSurface, and each frame reaches the texture through
        // mSurfaceTexture.
        mSurfaceTexture = new SurfaceTexture(mTextureID);
        mPlayerSurface = new Surface(mSurfaceTexture);
        nativeSetViewportTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);

        // A URI set before the surface existed is handed to the player here; after that,
        // setVideoURI does it.
        if (mVideoUri != null) {
            mPlayer.initializePlayer(mVideoUri, mPlayerSurface);
        }
    }

    /**
     * Release textures.
     */
    @Override
    protected void releaseTextures() {
        // Resetting to zero lets createVideoTexture run again.
        if (mTextureID != 0) {
            int[] textures = {mTextureID};
            GLES20.glDeleteTextures(1, textures, 0);
            mTextureID = 0;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        // This class's texture is released first, then the base class's.
        super.releaseTextures();
    }

    /**
     * Called by {@link GLSurfaceView}, do not call directly.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        // Shares the view's lock with the player message and status callbacks; rendering happens
        // after the lock is left.
        synchronized (this) {
            if (mSurfaceTexture != null) {
                // updateTexImage latches the newest frame, and the transform matrix read after it
                // belongs to that frame.
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mSTMatrix);
                nativeSetSTMatrix(mSTMatrix);
            }
            // The size is read and the flag cleared under one lock, so a size that arrives
            // meanwhile is not lost.
            if (mImageSizeChanged) {
                nativeSetSourceSize(mImageWidth, mImageHeight);
                mImageSizeChanged = false;
            }
        }

        nativeRenderFrame();
        super.onDrawFrame(unused);
    }

    /**
     * Receives the player's messages; a new video size becomes the source size.
     */
    @Override
    public void onOrionVideoPlayerMessage(int msgType, int arg1, int arg2) {
        // Other message types are ignored.
        if (msgType == OrionVideoPlayerAsync.UI_MSG_SIZECHANGED) {
            synchronized (this) {
                // arg1 is the width and arg2 the height.
                mImageWidth = arg1;
                mImageHeight = arg2;
                mImageSizeChanged = true;
            }
        }
    }

    /**
     * Sets the video to be played in this view from a path or URI string.
     *
     * @param path path or URI string of the video
     */
    public final void setVideoPath(String path)
            throws OrionImageView.LicenseVerificationException {
        // Uri.parse takes both URIs and plain paths; a path without a scheme becomes a URI with
        // only a path.
        setVideoURI(Uri.parse(path));
    }

    /**
     * The license is checked first. If it throws, the current URI stays as it was. The player
     * is initialized with the URI once the player surface exists.
     */
    public final synchronized void setVideoURI(Uri uri)
            throws OrionImageView.LicenseVerificationException {
        Logger.logI(TAG, "setVideoURI(), URI =  " + uri.getPath());
        // Checked before the assignment, so a refused licence leaves the URI and the player
        // unchanged.
        OrionContext.getInstance().verifyLicense();
        mVideoUri = uri;
        // Without a surface yet, createVideoTexture initializes the player once the surface
        // exists.
        if (mPlayerSurface != null) {
            mPlayer.initializePlayer(mVideoUri, mPlayerSurface);
        }
    }

    public void start() {
        mPlayer.startPlayer();
    }

    public void pause() {
        mPlayer.pausePlayer();
    }

    public void seekTo(int msec) {
        mPlayer.seekTo(msec);
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }
}
