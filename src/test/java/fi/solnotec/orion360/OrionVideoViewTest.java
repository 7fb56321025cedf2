/*
 * Tests OrionVideoView, OrionVideoPlayer and OrionVideoPlayerAsync against Robolectric's
 * ShadowMediaPlayer. A video Uri is registered with the shadow as media info, and the players are
 * driven through their public calls. The helper await polls the main looper until the asynchronous
 * state, reached through player messages, matches. The licence check in setVideoPath is passed by
 * calling the view's player directly through initializePlayer, so playback, seeking, size changes
 * and pausing can still be checked through the view.
 */
package fi.solnotec.orion360;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import fi.solnotec.orion360.example.ExampleLauncher;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

public class OrionVideoViewTest extends ViewTestCase {
    /**
     * Registered as media info by registerVideo; each test plays this Uri.
     */
    private static final Uri VIDEO = Uri.parse("file:///sdcard/video.mp4");

    /** Holds the video as a device would: 5 s long, prepared at once. */
    private void registerVideo() {
        // MediaInfo(5000, 0) gives the duration in ms and the preparation delay; the DataSource is
        // built from the same Uri the players open, so they find this entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mActivity, VIDEO),
            new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Runs the main looper, where the player's messages arrive, until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of a 10 ms sleep plus a looper run, about 2 s, before the final check
        // fails the test with an assertion.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            ExampleLauncher.idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void videoIsRefusedWithoutLicenceAndPlaysBehindTheCheck() throws Exception {
        final OrionVideoView view = show(new OrionVideoView(mActivity));
        try {
            view.setVideoPath(VIDEO.toString());
            fail("a video needs a licence");
        } catch (OrionImageView.LicenseVerificationException e) {
            // The exception carries the validation reports, which must not be null.
            assertNotNull(e.validationReports);
        }
        ExampleLauncher.startSurface(view, 320, 240);
        assertNotEquals("external texture made with the context", 0, view.mTextureID);
        assertNotNull("the player's surface", view.mPlayerSurface);

        // Behind the check: the player is given the video and the view's surface.
        registerVideo();
        // Calling the player directly gives it the video Uri and the surface made for the texture,
        // past the check that setVideoPath runs.
        view.mPlayer.initializePlayer(VIDEO, view.mPlayerSurface);
        // The duration is known only after asynchronous preparation, hence the await.
        await(() -> view.getDuration() == 5000);
        view.start();
        await(view::isPlaying);
        // Seek and pause are queued one after the other; once paused, the position reads 1000.
        view.seekTo(1000);
        view.pause();
        await(() -> !view.isPlaying());
        assertEquals(1000, view.getCurrentPosition());

        // The size-change callback is invoked by hand with 1920 x 960; the width reaches the view
        // asynchronously, and the height is checked after it.
        view.mPlayer.onVideoSizeChanged(null, 1920, 960);
        await(() -> view.mImageWidth == 1920);
        assertEquals(960, view.mImageHeight);
        view.onDrawFrame(null);
        assertFalse("the size reaches the renderer on the next frame", view.mImageSizeChanged);

        // Pausing the view releases the player surface at once and ends the player's handler
        // thread later, hence the await.
        view.onPause();
        assertNull("the surface is released", view.mPlayerSurface);
        await(() -> view.mPlayer.mPlayerHandler == null);
        assertFalse(view.isPlaying());
    }

    private OrionVideoPlayer playerWithListeners(List<String> events) {
        OrionVideoPlayer player = new OrionVideoPlayer(mActivity);
        // Both listeners append to the shared list, so the order of events across several players
        // can be checked.
        player.setOnPreparedListener(mp -> events.add("prepared"));
        // The error listener reports the event as handled by returning true.
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra) || true);
        // Each player gets its own Surface over a new SurfaceTexture.
        player.setSurface(new Surface(new android.graphics.SurfaceTexture(1)));
        return player;
    }

    @Test
    public void playerStates() throws Exception {
        List<String> events = new ArrayList<>();
        registerVideo();

        // A start() before preparation plays once prepared.
        final OrionVideoPlayer early = playerWithListeners(events);
        early.setVideoURI(VIDEO);
        // -1 means no duration is known before preparation.
        assertEquals(-1, early.getDuration());
        // A start before preparation does not play yet; the await then shows that playback begins
        // once prepared, with one prepared event.
        early.start();
        assertFalse(early.isPlaying());
        await(early::isPlaying);
        assertEquals("[prepared]", events.toString());
        assertEquals(5000, early.getDuration());

        // pause() pauses a playing player, and cancels a start that waits for preparation.
        early.pause();
        assertFalse(early.isPlaying());
        // A second player on the same events list: its prepared event makes the count 2.
        final OrionVideoPlayer cancelled = playerWithListeners(events);
        cancelled.setVideoURI(VIDEO);
        cancelled.start();
        // A pause right after start, before preparation ends, drops the pending start.
        cancelled.pause();
        await(() -> events.size() == 2);
        assertFalse(cancelled.isPlaying());
        // Once prepared, start plays at once without waiting.
        cancelled.start();
        assertTrue(cancelled.isPlaying());

        // Suspend remembers the position; stopPlayback forgets the player.
        cancelled.seekTo(1500);
        // Running the looper lets the seek land before the position is read.
        ExampleLauncher.idle();
        assertEquals(1500, cancelled.getCurrentPosition());
        cancelled.suspend();
        assertFalse(cancelled.isPlaying());
        // While suspended the position reads 0, but 1500 is remembered for resume.
        assertEquals(0, cancelled.getCurrentPosition());
        cancelled.resume();
        await(() -> cancelled.getCurrentPosition() == 1500);
        assertTrue("the start survives suspend", cancelled.isPlaying());
        // A seek while suspended is kept for the resume.
        cancelled.suspend();
        cancelled.seekTo(2500);
        cancelled.resume();
        await(() -> cancelled.getCurrentPosition() == 2500);
        // After stopPlayback the duration is back to -1, as before any video was set.
        cancelled.stopPlayback();
        assertEquals(-1, cancelled.getDuration());

        // An error opening the video reaches the error listener.
        Uri broken = Uri.parse("file:///sdcard/broken.mp4");
        // The shadow throws this IOException when a player opens the broken Uri.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mActivity, broken), new IOException("unreadable"));
        OrionVideoPlayer failing = playerWithListeners(events);
        failing.setVideoURI(broken);
        // The error reaches the listener during setVideoURI itself, so no await is needed; the
        // codes are checked as the string records them.
        assertEquals("error -1004 -10", events.get(events.size() - 1));
        failing.start();
        // A player whose video failed to open does not play on start.
        assertFalse(failing.isPlaying());
    }

    @Test
    public void asyncPlayerRunsCommandsInOrder() throws Exception {
        registerVideo();
        final List<Integer> messages = new ArrayList<>();
        OrionVideoPlayerAsync player = new OrionVideoPlayerAsync(mActivity);
        // Only the message type is recorded; both arguments are dropped.
        player.setOrionVideoPlayerMessageListener((type, arg1, arg2) -> messages.add(type));
        Surface surface = new Surface(new android.graphics.SurfaceTexture(1));
        // The four commands are issued without waiting, and the player runs them in call order.
        player.initializePlayer(VIDEO, surface);
        player.startPlayer();
        player.seekTo(2000);
        player.pausePlayer();
        await(() -> messages.contains(OrionVideoPlayerAsync.UI_MSG_PAUSED));
        // Preparing seeks to the start first; then the commands, each after the one before.
        assertEquals(List.of(OrionVideoPlayerAsync.UI_MSG_PREPARED, OrionVideoPlayerAsync.UI_MSG_SEEKCOMPLETED,
            OrionVideoPlayerAsync.UI_MSG_STARTED, OrionVideoPlayerAsync.UI_MSG_SEEKCOMPLETED,
            OrionVideoPlayerAsync.UI_MSG_PAUSED), messages);
        // After the pause, the duration, the position of 2000 and the stopped state are all
        // readable from this thread.
        assertEquals(5000, player.getDuration());
        assertEquals(2000, player.getCurrentPosition());
        assertFalse(player.isPlaying());

        // Release is asynchronous: RELEASED is awaited, and then the handler field is found
        // cleared.
        player.uninitializePlayer(false);
        await(() -> messages.contains(OrionVideoPlayerAsync.UI_MSG_RELEASED));
        assertNull(player.mPlayerHandler);

        // Initialized twice before the first preparation ends: the first player thread ends.
        messages.clear();
        player.initializePlayer(VIDEO, surface);
        // Keeps the looper thread of the first initialization, to show it ends once the second one
        // replaces it.
        Thread first = player.mPlayerHandler.getLooper().getThread();
        player.initializePlayer(VIDEO, surface);
        await(() -> messages.contains(OrionVideoPlayerAsync.UI_MSG_PREPARED) && !first.isAlive());
    }
}
