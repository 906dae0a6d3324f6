/*
 * Tests VideoPlayer, the activity that VideoPlayer.playVideo starts, using Robolectric's
 * ShadowMediaPlayer with every source reported as one second long. play() builds the screen from
 * the started intent and then fires the surface callbacks by hand, because playback begins only
 * once the surface exists. surface(false) does the same when the surface goes away. The private
 * fields mPlayer and mWindow are read by reflection to check the player's state and to touch the
 * view.
 */
package com.garbevel.moviewood;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest
{   private Activity host;
    private ActivityController<VideoPlayer> screen;

    @Before
    public void start()
    {   ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the decoder: one second
        host = Robolectric.buildActivity(Activity.class).setup().get(); // the engine passes its activity
    }

    /** The engine plays the asset: VideoPlayer is created from the intent that playVideo started. */
    private VideoPlayer play(String asset)
    {   VideoPlayer.playVideo(host, asset);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume. The surface still has to be created separately.
        screen = Robolectric.buildActivity(VideoPlayer.class, started).setup();
        surface(true);
        return screen.get();
    }

    /** The window shows (true) or hides (false) its surface, as on resume and on stop. */
    private void surface(boolean shown)
    {   SurfaceView window = ReflectionHelpers.getField(screen.get(), "mWindow");
        // Calls every callback registered on the fake holder, just as a real window would when its
        // surface appears or goes away.
        for (SurfaceHolder.Callback callback : shadowOf(window).getFakeSurfaceHolder().getCallbacks())
            if (shown) callback.surfaceCreated(window.getHolder()); else callback.surfaceDestroyed(window.getHolder());
    }

    @Test
    public void playsTheAssetOnceItsSurfaceExistsAndClosesOnCompletion()
    {   VideoPlayer video = play("intro.mp4");
        MediaPlayer player = ReflectionHelpers.getField(video, "mPlayer");
        assertEquals(State.STARTED, shadowOf(player).getState());
        // Two seconds pass the one-second length. Completion fires, the player ends released (END)
        // and the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(video.isFinishing());
    }

    @Test
    public void aLiftedFingerEndsPlaybackEarly()
    {   VideoPlayer video = play("intro.mp4");
        MediaPlayer player = ReflectionHelpers.getField(video, "mPlayer");
        SurfaceView window = ReflectionHelpers.getField(video, "mWindow");
        long now = SystemClock.uptimeMillis();
        // A press alone keeps playing; only lifting the finger ends playback.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(video.isFinishing());
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(video.isFinishing());
    }

    @Test
    public void homePausesPlaybackUntilTheReturnAndBackReleasesThePlayer()
    {   VideoPlayer video = play("intro.mp4");
        MediaPlayer player = ReflectionHelpers.getField(video, "mPlayer");
        // Home is pause and stop followed by the loss of the surface. The player is only paused
        // here, not released.
        screen.pause().stop();
        surface(false);
        assertEquals(State.PAUSED, shadowOf(player).getState());
        screen.restart().start().resume();
        surface(true);
        assertEquals(State.STARTED, shadowOf(player).getState());
        // Back, then the same teardown and destroy, releases the player.
        video.onBackPressed();
        screen.pause().stop();
        surface(false);
        screen.destroy();
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void aMissingAssetClosesWithoutPlaying()
    {   VideoPlayer video = play("missing.mp4");
        // With no such asset, no player is kept and the activity closes at once.
        assertNull(ReflectionHelpers.getField(video, "mPlayer"));
        assertTrue(video.isFinishing());
    }
}
