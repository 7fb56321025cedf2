package fi.solnotec.orion360;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import fi.solnotec.log.Logger;

import java.io.IOException;
import java.util.HashMap;

/**
 *  Implements video player to be used by the SDK.
 */
public class OrionVideoPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener
{
    private static final String TAG = "OrionVideoPlayer";

    /**
     * Actual player state. STATE_ERROR, STATE_IDLE and STATE_PREPARING count as "not in playback
     * state"; the player must not be queried or controlled in them.
     */
    private static final int STATE_ERROR                = -1;
    private static final int STATE_IDLE                 = 0;
    private static final int STATE_PREPARING            = 1;
    private static final int STATE_PREPARED             = 2;
    private static final int STATE_PLAYING              = 3;
    private static final int STATE_PAUSED               = 4;
    private static final int STATE_PLAYBACK_COMPLETED   = 5;

    /**
     * mCurrentState is the state the player is in now, mTargetState is the state the caller asked
     * for. They differ while preparing: a start() before preparation only sets the target, and
     * onPrepared() acts on it.
     */
    private volatile int mCurrentState  = STATE_IDLE;
    private volatile int mTargetState   = STATE_IDLE;

    /**
     * Position in milliseconds to seek to once prepared; -1 means none. setVideoURI() sets it to
     * 0, and suspend() stores the last position here so resume() continues from it.
     */
    private int mSeekWhenPrepared   = -1;
    /**
     * Last buffering percentage forwarded, so repeated equal reports are not passed on to the
     * listener.
     */
    private int mBufferingStatus    = 0;

    private Surface mSurface    = null;
    private Uri     mUri        = null;

    private volatile MediaPlayer mMediaPlayer = null;
    protected        Context     mContext;

    private MediaPlayer.OnInfoListener          mOnInfoListener;
    private MediaPlayer.OnPreparedListener      mOnPreparedListener;
    private MediaPlayer.OnCompletionListener    mOnCompletionListener;
    private MediaPlayer.OnErrorListener         mOnErrorListener;
    private MediaPlayer.OnSeekCompleteListener  mOnSeekCompleteListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private MediaPlayer.OnBufferingUpdateListener  mOnBufferingUpdateListener;

    /**
     *  Constructor
     *
     *  @param context  Context of the owner of this object
     */
    OrionVideoPlayer(Context context)
    {
        Logger.logF();
        mContext        = context;
        mCurrentState   = STATE_IDLE;
        mTargetState    = STATE_IDLE;
    }

    /**
     *  Set the video file path to play
     *
     *  @param path Path to the video file
     */
    void setVideoPath(String path)
    {
        Logger.logF();
        setVideoURI(Uri.parse(path));
    }

    /**
     *  Set the Uri of the video file to play
     *
     *  @param uri  URI of the video file
     */
    void setVideoURI(Uri uri)
    {
        // Setting a new URI always restarts from the beginning, overriding any position saved by
        // suspend().
        Logger.logF();
        mUri = uri;
        mSeekWhenPrepared = 0;
        openVideo();
    }

    /**
     *  Opens the video file and prepares playback, if the URI and surface are set
     */
    private synchronized void openVideo()
    {
        // Does nothing until both a URI and a surface exist. setSurface() does not call this
        // method, so after setting the surface the caller must call resume() or set the URI again
        // to actually open the video.
        Logger.logF();
        if(mUri == null)
        {
            Log.e(TAG, "Failed to open video: URI = NULL");
            return;
        }

        Log.i(TAG, "Trying to open video URI = " + mUri.toString());

        // No surface available, we can't open the video file yet
        if(mSurface == null)
        {
            Log.d(TAG, "No video surface, will try again later");
            return;
        }

        // Make sure the previous media player (if any) has been released
        release(false);

        try
        {
            Log.d(TAG, "Creating MediaPlayer instance, surface = " + mSurface.toString());
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);

            // Set surface to player
            mMediaPlayer.setSurface(mSurface);

            // Set datasource by using a method that supports videos from the web and devices
            String scheme = mUri.getScheme();
            // Most schemes go through setDataSource(Context, Uri). Only asset locations need a
            // descriptor from AssetManager, because MediaPlayer cannot read APK assets by path.
            if (scheme == null)
            {
                mMediaPlayer.setDataSource(mContext, mUri);
            }
            else if (scheme.equalsIgnoreCase("content"))
            {
                mMediaPlayer.setDataSource(mContext, mUri);
            }
            else if (scheme.equalsIgnoreCase("android.resource"))
            {
                mMediaPlayer.setDataSource(mContext, mUri);
            }
            else if (scheme.equalsIgnoreCase("file"))
            {
                String sUriAuthority = mUri.getAuthority();
                String sUriPath      = mUri.getPath();
                // URI = file://android_asset/... -> assets
                if(sUriAuthority.equalsIgnoreCase("android_asset"))
                {
                    String sFullFilePath = mUri.getPath();
                    String sAssetFilePath= sFullFilePath.replaceFirst("/", "");
                    AssetFileDescriptor afd = mContext.getAssets().openFd(sAssetFilePath);  // NOTE: Must use relative path
                    try
                    {
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                    finally
                    {
                        afd.close();
                    }
                }
                // URI = file:///android_asset/... -> assets
                else if(sUriAuthority.equals("") && sUriPath.startsWith("/android_asset/"))
                {
                    String sFullFilePath = mUri.getPath();
                    String sAssetFilePath= sFullFilePath.replaceFirst("/android_asset/", "");
                    AssetFileDescriptor afd = mContext.getAssets().openFd(sAssetFilePath);  // NOTE: Must use relative path
                    try
                    {
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                    finally
                    {
                        afd.close();
                    }
                }
                else
                {
                    mMediaPlayer.setDataSource(mContext, mUri);     // Try to use the original
                }
            }
            // URI = assets:// -> assets
            else if(scheme.equalsIgnoreCase("assets"))
            {
                String sAssetsFilePath = mUri.getAuthority() + mUri.getPath();
                AssetFileDescriptor afd = mContext.getAssets().openFd(sAssetsFilePath);  // NOTE: Must use relative path
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            // URI = anything else, http, https, etc.
            else
            {
                mMediaPlayer.setDataSource(mContext, mUri);
            }
            // State is set before prepareAsync() so that isInPlaybackState() rejects control calls
            // until onPrepared() arrives.
            mCurrentState = STATE_PREPARING;
            mMediaPlayer.prepareAsync();
        }
        catch (IOException ex)
        {
            // Failures during opening are reported through the same onError() path as runtime
            // player errors, so the error listener sees both. mMediaPlayer may already hold a
            // partially configured player here.
            Logger.logE(TAG, "IO Exception: " + mUri, ex);
            mCurrentState = STATE_ERROR;
            mTargetState  = STATE_ERROR;
            // MEDIA_ERROR_IO is passed as the framework code, so a listener sees an IO failure
            // rather than an unknown error.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_IO, -10);
        }
        catch (IllegalArgumentException ex)
        {
            Logger.logE(TAG, "Illegal Argument exception: " + mUri, ex);
            mCurrentState = STATE_ERROR;
            mTargetState  = STATE_ERROR;
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        catch (Exception ex)
        {
            Logger.logE(TAG, "Unknown exception: " + mUri, ex);
            mCurrentState = STATE_ERROR;
            mTargetState  = STATE_ERROR;
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     *  Called by the media player when it has been prepared by calling prepareAsync()
     *  @see MediaPlayer#prepareAsync()
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        Logger.logF();
        // Must be set before seeking and starting below, since seekTo() and start() depend on the
        // player being in a playback state.
        mCurrentState = STATE_PREPARED;

        // Seek to desired position if such has been set
        synchronized (this)
        {
            // The pending seek is not cleared, so every later prepare, including resume() after
            // suspend(), seeks to this position again.
            if(mSeekWhenPrepared >= 0)
            {
                seekTo(mSeekWhenPrepared);
            }
        }

        // Honours a start() that was requested while the player was still preparing.
        if(mTargetState == STATE_PLAYING)
        {
            start();
        }

        if (mOnPreparedListener != null)
        {
            mOnPreparedListener.onPrepared(mMediaPlayer);
        }
    }

    /**
     *  Called by the media player when when playback of a media source has completed
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Logger.logF();
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        mTargetState = STATE_PLAYBACK_COMPLETED;

        // Call the completion listener
        if(mOnCompletionListener != null)
        {
            mOnCompletionListener.onCompletion(mMediaPlayer);
        }
    }

    /**
     *  Called by the media player when an error occurs
     */
    @Override
    public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
    {
        Logger.logF();
        final String errorMessage = "Error: " + framework_err + "," + impl_err;
        Log.e(TAG, errorMessage);

        // The target state also becomes error, so a later onPrepared() from this player will not
        // auto-start.
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;

        /* If an error handler has been supplied, use it and finish.
         */
        if(mOnErrorListener != null)
        {
            // Returns true only if the error listener handled the error; otherwise false, which
            // lets MediaPlayer go on to call onCompletion().
            if (mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err))
            {
                return true;
            }
        }
        return false;
    }

    /**
     *  Called by the media player when a seek operation completes
     */
    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        Logger.logF();
        if(mOnSeekCompleteListener != null)
        {
            mOnSeekCompleteListener.onSeekComplete(mp);
        }
    }

    /**
     * Called to indicate an info or a warning. Logs a description of the info code and
     * forwards it to the info listener, if one has been set.
     *
     * @see android.media.MediaPlayer.OnInfoListener#onInfo
     *
     * @return Always true.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int arg1, int arg2)
    {
        Logger.logF();
        String info = "onInfo(" + arg1 + "," + arg2 + ")";
        switch(arg1)
        {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                info += ": Unspecified media player info";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                info += ": Very first video frame available for rendering";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                info += ": Video track lagging. Video too complex for the decoder";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                info += ": Temporarily pausing playback for buffering";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                info += ": Resuming playback after buffering";
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                info += ": The media has bad interleaving. Video may be playing with lot of disk seeks.";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                info += ": The media is not seekable (e.g. live streams)";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                info += ": A new set of metadata is available";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                info += ": The subtitle track was not supported by the media framework";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                info += ": Reading the subtitle track takes too long";
                break;
        }
        Log.i(TAG, info);

        if(mOnInfoListener != null)
        {
            mOnInfoListener.onInfo(mp, arg1, arg2);
        }
        // Returns true whether or not a listener is set, so the listener's own return value is
        // ignored.
        return true;
    }

    /**
     *  Called by the media player when the video buffer level changes
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int progress)
    {
        Logger.logF();
        // Forwards only changes; the first report of 0 % is not forwarded because the initial
        // value is 0.
        if(progress != mBufferingStatus)
        {
            Logger.logD(TAG, "Buffering update: " + progress + " %");
            mBufferingStatus = progress;

            if(mOnBufferingUpdateListener != null)
            {
                mOnBufferingUpdateListener.onBufferingUpdate(mp, progress);
            }
        }
    }

    /**
     *  Called by the media player when the video size is changed. The size is read from the
     *  video metadata when possible.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        Logger.logF();
        Logger.logD( TAG, "New video size according to media player: " + width + " x " + height);

        // The decoder-reported size is replaced with the width and height from the file metadata
        // when they can be read; on any failure, such as missing metadata making parseInt() throw,
        // the player's values are forwarded unchanged.
        MediaMetadataRetriever vidProperties = new MediaMetadataRetriever();
        try
        {
            // Any URI starting with "http" (http and https) is read as a network source with empty
            // headers.
            if (mUri.toString().startsWith("http"))
            {
                vidProperties.setDataSource(mUri.toString(), new HashMap<String, String>());
            }
            else if (mUri.toString().startsWith("content://"))
            {
                vidProperties.setDataSource(mContext, mUri);
            }
            else
            {
                vidProperties.setDataSource(mUri.toString());
            }

            width = Integer.parseInt(vidProperties.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height= Integer.parseInt(vidProperties.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            Logger.logD( TAG, "New video size according to video metadata: " + width + " x " + height);
        }
        catch(Exception ex)
        {
            Logger.logE(TAG, "Error in retrieving video size from metadata: " + ex);
        }
        finally
        {
            try
            {
                vidProperties.release();
            }
            catch(Exception ex)
            {
                Logger.logE(TAG, "Error in releasing video metadata: " + ex);
            }
        }

        if(mOnVideoSizeChangedListener != null)
        {
            mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
        }
    }

    /**
     *  @return  Returns true if the media player is in playing-state
     */
    public boolean isPlaying()
    {
        Logger.logF();
        // The state check comes first so isPlaying() is never called on a null or unprepared
        // player.
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    private boolean isInPlaybackState()
    {
        Logger.logF();
        return (mMediaPlayer != null)       && (mCurrentState != STATE_ERROR) &&
               (mCurrentState != STATE_IDLE)&& (mCurrentState != STATE_PREPARING);
    }

    /**
     *  @return The current playback position.
     */
    synchronized int getCurrentPosition()
    {
        Logger.logF();
        if(isInPlaybackState())
        {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     *  @return Audiosession ID
     */
    synchronized int getAudioSessionId()
    {
        Logger.logF();
        if(mMediaPlayer != null)
        {
            return mMediaPlayer.getAudioSessionId();
        }
        return 0;
    }

    /**
     *  Set the media playback position
     *  @param msec Target playback position in milliseconds
     */
    void seekTo(int msec)
    {
        Logger.logF();
        // Without a prepared player, the position is kept and applied once the video is prepared.
        if(isInPlaybackState())
        {
            mMediaPlayer.seekTo(msec);
        }
        else
        {
            mSeekWhenPrepared = msec;
        }
    }

    /**
     *  Start mediaplayer playback
     */
    void start()
    {
        Logger.logF();
        if(isInPlaybackState())
        {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // The target is recorded even if the player is not ready yet, so playback starts
        // automatically in onPrepared().
        mTargetState = STATE_PLAYING;
    }

    /**
     *  Pause mediaplayer playback
     */
    void pause()
    {
        Logger.logF();
        // Only a player that is actually playing is paused; the target still becomes paused so a
        // pending auto-start is cancelled.
        if(isInPlaybackState() && mMediaPlayer.isPlaying())
        {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     *  Suspend mediaplayer playback. This method stops mediaplayer instance, but
     *  remembers the current playback position. Playback can be resumed by calling resume().
     */
    void suspend()
    {
        Logger.logF();
        if(isInPlaybackState())
        {
            // Store last playback position
            mSeekWhenPrepared = getCurrentPosition();
        }
        // The target state is kept, so resume() returns to playing if it was playing before
        // suspend.
        release(false);
    }

    /**
     *  Resume mediaplayer playback. This method resume playback of the video from the position
     *  where suspend() method was called.
     */
    void resume()
    {
        Logger.logF();
        openVideo();
    }

    /**
     *  Releases the mediaplayer instance and sets it to null
     *
     *  @param clearTargetState Whether to set video target state also to idle
     */
    private synchronized void release(boolean clearTargetState)
    {
        Logger.logF();
        if(mMediaPlayer != null)
        {
            Logger.logD(TAG, "Releasing Mediaplayer");
            mCurrentState = STATE_IDLE;
            // reset() comes before release() and the surface is detached so the surface can be
            // given to a new player. mCurrentState is set to idle first so concurrent queries stop
            // touching the player.
            mMediaPlayer.reset();
            mMediaPlayer.setSurface(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
            // The target state is cleared only on stopPlayback(); openVideo() and suspend() keep
            // it so the intended state survives re-opening.
            if(clearTargetState)
            {
                mTargetState = STATE_IDLE;
            }
        }
    }

    /**
     *  Set listener to be called when mediaplayer has been prepared
     *
     *  @param l MediaPlayer.OnPreparedListener
     *  @see MediaPlayer.OnPreparedListener
     */
    void setOnPreparedListener(MediaPlayer.OnPreparedListener l)
    {
        Logger.logF();
        mOnPreparedListener = l;
    }

    /**
     *  Set listener to be called when mediaplayer playback has completed
     *
     *  @param l MediaPlayer.OnCompletionListener
     *  @see MediaPlayer.OnCompletionListener
     */
    void setOnCompletionListener(MediaPlayer.OnCompletionListener l)
    {
        Logger.logF();
        mOnCompletionListener = l;
    }

    /**
     *  Set listener to be called when mediaplayer seeking has completed
     *
     *  @param l MediaPlayer.OnSeekCompleteListener
     *  @see MediaPlayer.OnSeekCompleteListener
     */
    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l)
    {
        Logger.logF();
        mOnSeekCompleteListener = l;
    }

    /**
     *  Set listener to be called when mediaplayer's video size has changed
     *
     *  @param l MediaPlayer.OnVideoSizeChangedListener
     *  @see MediaPlayer.OnVideoSizeChangedListener
     */
    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l)
    {
        Logger.logF();
        mOnVideoSizeChangedListener = l;
    }

    /**
     *  Set listener to be called when mediaplayer's buffering status changes
     *
     *  @param l MediaPlayer.OnBufferingUpdateListener
     *  @see MediaPlayer.OnBufferingUpdateListener
     */
    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l)
    {
        Logger.logF();
        mOnBufferingUpdateListener = l;
    }

    /**
     *  Set listener to be called when mediaplayer receives information about playback status
     *
     *  @param l MediaPlayer.OnInfoListener
     *  @see MediaPlayer.OnInfoListener
     */
    void setOnInfoListener(MediaPlayer.OnInfoListener l)
    {
        Logger.logF();
        mOnInfoListener = l;
    }

    /**
     *  Set listener to be called when mediaplayer receives errors during playback
     *
     *  @param l MediaPlayer.OnErrorListener
     *  @see MediaPlayer.OnErrorListener
     */
    void setOnErrorListener(MediaPlayer.OnErrorListener l)
    {
        Logger.logF();
        mOnErrorListener = l;
    }

    /**
     *  @return  Video file duration
     */
    int getDuration()
    {
        Logger.logF();
        if(isInPlaybackState())
        {
            return mMediaPlayer.getDuration();
        }
        // -1 means the duration is unknown because no prepared player exists.
        return -1;
    }

    /**
     *  Stop media playback and reset mediaplayer instance state.
     *  Note: Playback cannot be resumed after this. When you call this method mediaplayer
     *  instance is destroyed and it needs to be created before you can continue playing video.
     */
    void stopPlayback()
    {
        Logger.logF();
        Logger.logD(TAG, "Stopping playback");
        // Clears the target state as well, so a later resume() or openVideo() prepares the video
        // without starting playback.
        release(true);
    }

    /**
     *  Set the surface used for displaying video
     *
     *  @param surface  Surface to which the video will be rendered
     */
    void setSurface(Surface surface)
    {
        Logger.logF();
        // The new surface is only used the next time the video is opened; a player that is already
        // open keeps its current surface.
        mSurface = surface;
    }
}
