package fi.solnotec.orion360;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import fi.solnotec.log.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
* This  class implements VideoPlayer asynchronously.
*/

class OrionVideoPlayerAsync implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener
{

    private OrionVideoPlayer mOrionVideoPlayer;
    private static final String TAG = "OrionVideoPlayerAsync";

    /**
     * This is written on the player thread and in onPrepared, and read on the UI thread. Access
     * goes through mCommandLock except in processRelease.
     */
    private boolean mPlayerPrepared = false;        // True if media player is prepared and can play, false otherwise.
    private boolean mReInitializeWhenReleased = false;    // If set to true, re-initialize the player after preceeding uninitialize is finished.

    private HandlerThread mPlayerThread = null;           // Thread running the playback
    Handler mPlayerHandler = null;                     // Handler to run command on handlerthread
    Handler mUiHandler;                         // Handler to run command on UI thread
    MessageListener mOrionVideoPlayerMessageListener = null; // Listener for messages received by OrionVideoPlayer to be distributed to application

    // Commands handled by mPlayerHandler
    private static final int PLAYER_MSG_NULL = 0;          // Unknown / No operation
    private static final int PLAYER_MSG_START = 1;         // Start playback.
    private static final int PLAYER_MSG_RELEASE = 2;       // Release player.
    private static final int PLAYER_MSG_PAUSE = 3;         // Pause playback
    private static final int PLAYER_MSG_INITIALIZE = 4;    // Initialize player.
    private static final int PLAYER_MSG_PREPARE = 5;       // Prepare player for playing.
    private static final int PLAYER_MSG_SEEK = 6;          // Seek to given location
    private static final int PLAYER_MSG_ERROR = 7;         // Error occured, inform UI thread
    private static final int PLAYER_MSG_COMPLETION = 8;    // Playback completed
    private static final int PLAYER_MSG_CREATE = 9;        // Create OrionVideoPlayer
    private static final int PLAYER_MSG_PREPARED = 10;     // Player is prepared
    private static final int PLAYER_MSG_RELEASED = 11;     // Player is released

    // Messages handled by mUiHandler
    static final int UI_MSG_PREPARED = 12;         // Player prepared, inform up
    static final int UI_MSG_RELEASED = 13;         // Player released, inform up
    static final int UI_MSG_COMPLETED = 14;        // Player completed, inform up
    static final int UI_MSG_STARTED = 15;          // Player started, inform up
    static final int UI_MSG_PAUSED = 16;           // Player paused, inform up
    static final int UI_MSG_SEEKCOMPLETED = 17;    // Seek sequence completed.
    static final int UI_MSG_SIZECHANGED = 18;      // Player sent new video size
    static final int UI_MSG_ERROR = 19;            // Error occured
    static final int UI_MSG_BUFFERING_START = 21;  // Player started buffering
    static final int UI_MSG_BUFFERED = 22;         // Buffering status updated
    static final int UI_MSG_BUFFERING_END = 23;    // Player stopped buffering


    private volatile Uri mVideoUri = null;
    private Surface mPlayerSurface = null;

    private int mDuration = -1;  // Duration of the media item, in milliseconds, or -1 if not available.
    private int mBufferingStatus = 0;
    /**
     * This holds a seek position in ms requested before preparation, or -1 for none.
     */
    private int mSeekUponPrepare = -1;

    /**
     * This guards the command queue drain, the prepared flag during callbacks, and thread
     * teardown. The UI and player threads both hold it.
     */
    private Object mCommandLock = new Object();     // Object used to synchronize OrionVideoPlayerASync-related actions

    /**
     * True while a command waits for its UI acknowledgement. While set, the player thread leaves
     * queued commands untouched.
     */
    private volatile boolean mCommandInProgress = false;

    /******************************************************************************
     * Protected functions
     ******************************************************************************/

    /**
     * Initialize OrionVideoPlayer and set handlers.
     *@param context Application context
     */
    protected OrionVideoPlayerAsync(Context context) {

        Logger.logD(TAG, "OrionVideoPlayerAsync - construct");

        // Initialize OrionVideoplayer. This creates a new instance of OrionVideoPlayer.
        // Player initialization is started in initializePlayer.
        mOrionVideoPlayer = new OrionVideoPlayer(context);
        mOrionVideoPlayer.setOnErrorListener(this);
        mOrionVideoPlayer.setOnPreparedListener(this);
        mOrionVideoPlayer.setOnCompletionListener(this);
        mOrionVideoPlayer.setOnSeekCompleteListener(this);
        mOrionVideoPlayer.setOnVideoSizeChangedListener(this);
        mOrionVideoPlayer.setOnBufferingUpdateListener(this);
        mOrionVideoPlayer.setOnInfoListener(this);

        // This is built on the constructing thread's looper, so listener callbacks run on that
        // thread.
        mUiHandler = new UIHandler(this);
    }

    /**
     * Initialize playback by setting audio/video output source file to an existing player.
     *@param videoPath Path or URI of the video
     *@param surface Surface object to draw video into
     */
    protected void initializePlayer(Uri videoPath, Surface surface) {

        Logger.logD(TAG, "initializePlayer");

        // Set mVideoUri if we received new path
        if ( videoPath != mVideoUri && videoPath!= null ) {
            Logger.logD(TAG, "VideoPath: " + videoPath.getPath());
            mVideoUri = videoPath;
        }

        if (mVideoUri == null) {
            Logger.logE(TAG, "URI null uri received.");
            return;
        }

        // A null surface aborts here without touching the running player.
        if ( surface != null ) {
            mPlayerSurface = surface;
        } else {
            Logger.logE(TAG, "Null surface given" );
            return;
        }

        // Create new thread for mPlayerHandler, unless one is running, prepared or still preparing.
        if (mPlayerThread == null) {
            mPlayerThread = new HandlerThread("PlayerThread 360");
            mPlayerThread.setPriority(Thread.MAX_PRIORITY);
            Logger.logD(TAG, "Starting PlayerThread");
            mPlayerThread.start();

            // Start initialization using a message
            mPlayerHandler = new PlayerHandler(mPlayerThread.getLooper());
            mPlayerHandler.sendEmptyMessage(PLAYER_MSG_INITIALIZE);
        } else {
            Logger.logD(TAG, "Already initialized, re-initializing");
            uninitializePlayer(true);       // Initialize video after playback is released
        }
    }

    /**
     * Clean up playback by releasing player and thread
     * @param reinitialize True to initialize the player again once it has been released
     */
    protected void uninitializePlayer(boolean reinitialize) {
        Logger.logD(TAG, "uninitializePlayer");
        // Tell the PlayerHandler thread to release the player and finish it, this releases all associated audio/video resources.
        mReInitializeWhenReleased = reinitialize;
        if ( mPlayerHandler != null) {
            mPlayerHandler.sendEmptyMessage(PLAYER_MSG_RELEASE);
        }
    }

    /**
     * Start playing media
     */
    protected void startPlayer() {
        if ( mPlayerHandler != null) {
            mPlayerHandler.sendEmptyMessage(PLAYER_MSG_START);
        }
    }

    /**
     * Pause the playback
     */
    protected void pausePlayer() {
        if ( mPlayerHandler != null) {
            mPlayerHandler.sendEmptyMessage(PLAYER_MSG_PAUSE);
        }
    }

    /**
     * Set time to jump to when starting playback
     * @param offset Time in milliseconds to jump to
     */
    protected void seekTo(int offset) {
        Logger.logD(TAG, "seekTo(), offset = " + offset);
        if ( mPlayerHandler != null) {
            // The offset travels in arg1. PlayerHandler copies the message before queueing, so the
            // value survives recycling.
            mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(PLAYER_MSG_SEEK,offset,0));
        }
    }

    /**
     * Get duration of the media
     * @return Duration in milliseconds
     */
    protected int getDuration() {
        // mDuration is cached after UI_MSG_PREPARED and cleared on release. Until then the player
        // is asked directly and may report that no duration is available.
        if ( mDuration < 0 ) {
            return mOrionVideoPlayer.getDuration();
        } else {
            return mDuration;
        }
    }

    /**
     * Get current position of playback
     * @return Position in milliseconds
     */
    protected int getCurrentPosition() {
        return mOrionVideoPlayer.getCurrentPosition();
    }

    /**
     * Get audio session ID for sound effect.
     * @return Audio session ID reported by OrionVideoPlayer
     */
    protected int getAudioSessionId() {
        return mOrionVideoPlayer.getAudioSessionId();
    }

    /**
     * Set callback for messages reported by internal OrionVideoPlayer
     */
    protected void setOrionVideoPlayerMessageListener(MessageListener messageListener) {
        mOrionVideoPlayerMessageListener = messageListener;
    }

    /******************************************************************************
     * Protected classes
     ******************************************************************************/

    /**
     * Interface for message listener
     */
    interface MessageListener { void onOrionVideoPlayerMessage(int msgType, int arg1, int arg2); }


    /******************************************************************************
     * Private functions
     ******************************************************************************/

    private void killThread() {

        Logger.logD(TAG, "killThread()");
        // Kill the thread (this unblocks the thread if it is waiting)
        synchronized (mCommandLock) {
            if (mPlayerThread != null) {
                mPlayerThread.quit();
                mPlayerThread = null;
                mPlayerHandler = null;
            }
        }
    }

    /******************************************************************************
     * OrionVideoPlayer callback
     ******************************************************************************/

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.logD(TAG, "onPrepared()");
        // mPlayerPrepared is set under mCommandLock so the queue loop on the player thread sees a
        // consistent flag.
        synchronized (mCommandLock) {
            mPlayerPrepared = true;
            mUiHandler.sendEmptyMessage(UI_MSG_PREPARED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.logD(TAG, "onCompletion()");
        mUiHandler.sendEmptyMessage(UI_MSG_COMPLETED);
    }

    @Override
    public void onSeekComplete (MediaPlayer mp) {
        Logger.logD(TAG, "onSeekComplete()");
        mUiHandler.sendEmptyMessage(UI_MSG_SEEKCOMPLETED);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        Logger.logD(TAG, "onVideoSizeChanged()");
        mUiHandler.sendMessage(mUiHandler.obtainMessage(UI_MSG_SIZECHANGED, width, height, mp));
    }

    @Override
    public void onBufferingUpdate ( MediaPlayer mp, int percent) {
        Logger.logD(TAG, "onBufferingUpdate()");
        synchronized (mCommandLock) {
            // Repeated identical percentages are suppressed. The message carries the previous
            // value in arg1 and the new one in arg2, for example 40 then 55.
            if ( mBufferingStatus != percent ) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(UI_MSG_BUFFERED,mBufferingStatus,percent,mp));
                mBufferingStatus = percent;
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // Only buffering start and end are forwarded, and every other code is consumed without
        // action. These two MEDIA_INFO codes are not public in MediaPlayer.
        final int MEDIA_INFO_EXTERNAL_METADATA_UPDATE = 803;
        final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;

        switch (what) {

            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING :
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END :
                mUiHandler.sendMessage(mUiHandler.obtainMessage(UI_MSG_BUFFERING_END, 0, 0, mp));
                break;


            case MediaPlayer.MEDIA_INFO_BUFFERING_START :
                mUiHandler.sendMessage(mUiHandler.obtainMessage(UI_MSG_BUFFERING_START,0 ,0 , mp));
                break;

            case MEDIA_INFO_EXTERNAL_METADATA_UPDATE :
                break;

            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE :
                break;

            case MEDIA_INFO_NETWORK_BANDWIDTH :
                break;

            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE :
                break;

            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT :
                // Do not handle subtitles
                break;

            case MediaPlayer.MEDIA_INFO_UNKNOWN :
                break;

            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE :
                // Do not use subtitles
                break;

            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START :
                break;

            // Video is too complex for the decoder: it can't decode frames fast
            // enough. Possibly only the audio plays fine at this stage.
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING :
                break;
        }

        // Returning true marks every info event as handled.
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mUiHandler.sendMessage(mUiHandler.obtainMessage(UI_MSG_ERROR,what,extra,mp));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Is playback running?
     *@return true If playing, false if not.
     */
    boolean isPlaying() {
        synchronized (mOrionVideoPlayer) {
            return mOrionVideoPlayer.isPlaying();
        }
    }

    /******************************************************************************
     * Private classes
     ******************************************************************************/

    /**
     * This handler handles messages received from OrionVideoPlayer events.
     * Messages are passed to external messagelistener.
     */
    private static class UIHandler extends Handler {

        private WeakReference<OrionVideoPlayerAsync> playerref;

        public UIHandler(OrionVideoPlayerAsync player) {
            super();
            playerref = new WeakReference<> (player);
        }

        @Override
        public void handleMessage(Message msg) {

            // The weak reference lets OrionVideoPlayerAsync be collected while messages are still
            // queued on the main looper. Messages for a collected owner are dropped.
            OrionVideoPlayerAsync player = playerref.get();
            if (player == null) {
                return;
            }

            Thread thr = Thread.currentThread();
            Logger.logD(TAG, "Thread in UIHandler: " + thr.getName() + " state: " + thr.getState());

            // The whole dispatch runs under mCommandLock, the lock the player thread holds while
            // draining its queue. Flag changes and initializePlayer calls made here cannot
            // interleave with command processing.
            synchronized (player.mCommandLock) {

                // A null mPlayerThread means the thread was already killed. Every message,
                // including late callbacks arriving after release, is then dropped without
                // reaching the listener.
                if ( player.mPlayerThread != null) {
                    switch (msg.what) {

                        case UI_MSG_RELEASED:
                            Logger.logD(TAG, "Processing UI_MSG_RELEASED");
                            // Decoder has been released so kill the thread
                            player.killThread();
                            player.mCommandInProgress = false;
                            player.mDuration = -1;

                            // Player has been de-initialized but OrionVideoPlayerAsync may be reused
                            // so be prepared for re-initialization, if needed
                            if (player.mReInitializeWhenReleased) {
                                player.mReInitializeWhenReleased = false;
                                // This re-enters initializePlayer with the remembered URI and
                                // surface. The thread was killed just above, so a fresh thread and
                                // PlayerHandler are created.
                                player.initializePlayer(player.mVideoUri, player.mPlayerSurface);
                            } else {
                                // The surface is dropped only on a final release. After this,
                                // initializePlayer needs a surface passed in again.
                                player.mPlayerSurface = null;
                                if (player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(
                                            UI_MSG_RELEASED, msg.arg1, msg.arg2);
                                }
                            }
                            break;

                        // UI_MSG_PREPARED
                        case UI_MSG_PREPARED:
                            Logger.logD(TAG, "Processing UI_MSG_PREPARED");
                            player.mCommandInProgress = false;

                            // mCommandInProgress is cleared even if preparation state was lost,
                            // for example after a release raced with prepare. Otherwise the queue
                            // would stall.
                            if ( player.mPlayerPrepared) {
                                // Retrieve duration
                                player.mDuration = player.mOrionVideoPlayer.getDuration();
                                // Inform listener
                                if ( player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.
                                            onOrionVideoPlayerMessage(UI_MSG_PREPARED, msg.arg1, msg.arg2);
                                }
                                // Seek if requested
                                if ( player.mSeekUponPrepare != -1 ) {
                                    // This goes through seekTo, so it is queued as a normal SEEK
                                    // on the player thread. mSeekUponPrepare is reset afterwards
                                    // to the -1 meaning "none".
                                    player.seekTo(player.mSeekUponPrepare);
                                    player.mSeekUponPrepare = -1;
                                }
                            }
                            break;

                        // UI_MSG_COMPLETED
                        case UI_MSG_COMPLETED:
                            Logger.logD(TAG, "Processing UI_MSG_COMPLETED");
                            if ( player.mPlayerPrepared) {
                                if (player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.
                                            onOrionVideoPlayerMessage(UI_MSG_COMPLETED, msg.arg1, msg.arg2);
                                }
                            }
                            break;

                        // UI_MSG_SEEKCOMPLETED
                        case UI_MSG_SEEKCOMPLETED:
                            Logger.logD(TAG, "Processing UI_MSG_SEEKCOMPLETED");
                            player.mCommandInProgress = false;
                            if ( player.mPlayerPrepared) {
                                if (player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.
                                            onOrionVideoPlayerMessage(UI_MSG_SEEKCOMPLETED, msg.arg1, msg.arg2);
                                }
                            }
                            break;

                        // UI_MSG_STARTED
                        case UI_MSG_STARTED:
                            Logger.logD(TAG, "Processing UI_MSG_STARTED");
                            player.mCommandInProgress = false;
                            if ( player.mPlayerPrepared) {
                                if (player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.
                                            onOrionVideoPlayerMessage(UI_MSG_STARTED, msg.arg1, msg.arg2);
                                }
                            }
                            break;

                        // UI_MSG_PAUSED
                        case UI_MSG_PAUSED:
                            Logger.logD(TAG, "Processing UI_MSG_PAUSED");
                            player.mCommandInProgress = false;
                            if ( player.mPlayerPrepared) {
                                if (player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.
                                            onOrionVideoPlayerMessage(UI_MSG_PAUSED, msg.arg1, msg.arg2);
                                }
                            }
                            break;

                        // UI_MSG_SIZECHANGED
                        case UI_MSG_SIZECHANGED:
                            Logger.logD(TAG, "Processing UI_MSG_SIZECHANGED");
                            if ( player.mOrionVideoPlayerMessageListener != null) {
                                player.mOrionVideoPlayerMessageListener.
                                        onOrionVideoPlayerMessage(UI_MSG_SIZECHANGED, msg.arg1, msg.arg2);
                            }
                            break;

                        // UI_MSG_ERROR
                        case UI_MSG_ERROR:
                            Logger.logD(TAG, "Processing UI_MSG_ERROR");
                            if ( player.mOrionVideoPlayerMessageListener != null) {
                                player.mOrionVideoPlayerMessageListener.
                                        onOrionVideoPlayerMessage(UI_MSG_ERROR, msg.arg1, msg.arg2);
                            }
                            break;

                        // UI_MSG_BUFFERING_START
                        case UI_MSG_BUFFERING_START:
                            Logger.logD(TAG, "Processing UI_MSG_BUFFERING_START");
                            if ( player.mOrionVideoPlayerMessageListener != null) {
                                player.mOrionVideoPlayerMessageListener.
                                        onOrionVideoPlayerMessage(UI_MSG_BUFFERING_START, msg.arg1, msg.arg2);
                            }
                            break;

                        // UI_MSG_BUFFERED
                        case UI_MSG_BUFFERED:
                            Logger.logD(TAG, "Processing UI_MSG_BUFFERED");
                            if ( player.mOrionVideoPlayerMessageListener != null) {
                                player.mOrionVideoPlayerMessageListener.
                                        onOrionVideoPlayerMessage(UI_MSG_BUFFERED, msg.arg1, msg.arg2);
                            }
                            break;

                        // UI_MSG_BUFFERING_END
                        case UI_MSG_BUFFERING_END:
                            Logger.logD(TAG, "Processing UI_MSG_BUFFERING_END");
                            if ( player.mOrionVideoPlayerMessageListener != null) {
                                player.mOrionVideoPlayerMessageListener.
                                        onOrionVideoPlayerMessage(UI_MSG_BUFFERING_END, msg.arg1, msg.arg2);
                            }
                            break;


                        // Unknown message
                        default:
                            Logger.logE(TAG, "Unknown message sent to UI thread: " + msg.what);
                            break;
                    }
                }
            }

            // Notify the handler thread that command has been completed
            if ( player.mPlayerHandler != null) {
                player.mPlayerHandler.sendEmptyMessage(PLAYER_MSG_NULL);
            }
        }
    }


    /**
     * This handler handles messages sent through messaging mechanism
     */
    private class PlayerHandler extends Handler {

        List<Message> mCommandQueue = new LinkedList<>();

        /**
         * Constructor that accepts looper
         */
        public PlayerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Overridden handleMessage method from Handler for handling messages from player handler
         */
        @Override
        public void handleMessage(Message msg) {

            Thread thr=Thread.currentThread();
            Logger.logD(TAG, "Thread in PlayerHandler '" + thr.getName() + "', state = " + thr.getState() +
                    ", Command Queue size: " + mCommandQueue.size());

            // Handle player handler messages
            int messageType = msg.what;
            Logger.logD(TAG, "Player handler received message: " + messageType);

            // PLAYER_MSG_NULL is a special message that indicates completion of some previous message.
            // It is used to trigger further processing in the command queue.
            // For all other messages, queue them for later processing.
            if ( (messageType != PLAYER_MSG_NULL) && (messageType != PLAYER_MSG_RELEASE) ) {
                // Queue the commands if not handled)
                Logger.logD(TAG, "Adding command: " + messageType);
                Message tmp = new Message();
                tmp.copyFrom(msg);
                mCommandQueue.add(tmp);
            }

            // Process the release message immediately as it stops the playback
            if ( messageType == PLAYER_MSG_RELEASE ) {
                processRelease();
            } else {

                // Process queued messages if not currently processing a command and there are queued messages
                synchronized (mCommandLock) {
                    // Commands run one at a time. A processX that sets mCommandInProgress stops
                    // this loop until the UI handler clears the flag and posts PLAYER_MSG_NULL
                    // back, which re-enters here and drains the next command.
                    while (!mCommandQueue.isEmpty() && !mCommandInProgress) {

                        // Remove first command and process it. Command will be processed completely before next
                        // command is handled.
                        msg = mCommandQueue.remove(0);
                        switch (msg.what) {
                            case PLAYER_MSG_START:
                                processStart();
                                break;
                            case PLAYER_MSG_SEEK:
                                processSeek(msg.arg1);
                                break;
                            case PLAYER_MSG_PAUSE:
                                processPause();
                                break;
                            case PLAYER_MSG_INITIALIZE:
                                processInitialize();
                                break;
                            default:
                                Logger.logW(TAG, "Processing unknown command: " + msg.what);
                                break;
                        }
                    }
                }
            }
        }

        /******************************************************************************
         * Private message processing functions
         ******************************************************************************/

        /**
         * Process "Release" message
         */
        private void processRelease() {

            Logger.logD(TAG, "Processing PLAYER_MSG_RELEASE");
            mCommandInProgress = false;
            mOrionVideoPlayer.stopPlayback();

            // Drop pending commands of a prepared player
            if (mPlayerPrepared) {
                mCommandQueue.clear();
                mPlayerPrepared = false;
            }
            // The thread is not quit here. The UI handler kills it on UI_MSG_RELEASED, so the
            // player thread never tears down its own looper mid-message.
            mUiHandler.sendEmptyMessage(UI_MSG_RELEASED);
        }

        /**
         * Process "Initialize" message. This sets the surface and data source
         * to an existing media player.
         */
        private void processInitialize() {
            Logger.logD(TAG, "Processing PLAYER_MSG_INITIALIZE");
            if (!mPlayerPrepared) {
                // Initialize player asynchronously and return
                mCommandInProgress = true;

                // setSurface and setVideoURI run under the player's monitor, the same one
                // isPlaying holds. A caller thread cannot query the player midway through this
                // pair.
                synchronized(mOrionVideoPlayer) {
                    mOrionVideoPlayer.setSurface(mPlayerSurface);
                    mOrionVideoPlayer.setVideoURI(mVideoUri);
                }
            }
        }

        /**
         * Process "Start" message. Start playback.
         */
        private void processStart() {
            Logger.logD(TAG, "Processing PLAYER_MSG_START");
            // Unlike seek, start blocks the queue even when the player is not prepared.
            // UI_MSG_STARTED is still sent in that case, and it is what releases the flag.
            mCommandInProgress = true;

            if (mPlayerPrepared) {
                // Start playing
                mOrionVideoPlayer.start();
            }
            mUiHandler.sendEmptyMessage(UI_MSG_STARTED);
        }

        /**
         * Process "Pause" message. Pause playback.
         */
        private void processPause() {
            Logger.logD(TAG, "Processing PLAYER_MSG_PAUSE");
            mCommandInProgress = true;

            if (mPlayerPrepared) {
                // Pause playing
                mOrionVideoPlayer.pause();
            }
            mUiHandler.sendEmptyMessage(UI_MSG_PAUSED);
        }

        /**
         * Process "Seek" message.
         * @param msec start location in ms
         */
        private void processSeek(int msec) {

            Logger.logD(TAG, "Processing PLAYER_MSG_SEEK, position = " + msec);
            if (mPlayerPrepared) {
                // The flag is cleared by UI_MSG_SEEKCOMPLETED, which comes from onSeekComplete.
                // Later commands wait until the seek has actually landed.
                mCommandInProgress = true;
                mOrionVideoPlayer.seekTo(msec);
            } else {
                mSeekUponPrepare = msec;
            }
        }
    }
}
