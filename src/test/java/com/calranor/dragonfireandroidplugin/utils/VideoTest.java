/*
 * Drives DFVideoActivity the way the Unity side would, through NativeAndroid's static calls, under
 * Robolectric. Each test starts DFMainActivity. Then play asks for a video, builds the video
 * activity from the intent the main activity started, and walks the first recorded MediaPlayer
 * through being prepared and given a surface. The tests then check the shadow player's state,
 * whether the activity is finishing, the layout and overlay views, and the OnExceptionCaught
 * messages recorded by UnityMessages. A static create listener fills the players list, so its
 * first entry is the player every assertion reads.
 */
package com.calranor.dragonfireandroidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.R;
import com.calranor.dragonfireandroidplugin.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest
{
    private static final String VIDEO = "file:///sdcard/intro.mp4";
    private DFMainActivity game;
    /**
     * Every MediaPlayer created after startTheGame, in creation order. state() and play only touch
     * the first, so a test that opens a second video still reads the first player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void startTheGame()
    {
        game = Robolectric.buildActivity(DFMainActivity.class).setup().get();
        // Gives the shadow player a 20000 ms duration and no preparation delay for VIDEO; the
        // shadow player refuses a data source that has no registered media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, Uri.parse(VIDEO)), new ShadowMediaPlayer.MediaInfo(20000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Lets startup work on the main activity finish, then forgets the messages it sent, so
        // later checks of sent messages see only what the test itself caused.
        UnityMessages.idle(1);
        UnityMessages.clear();
    }

    /** Unity plays a video; Android starts the activity, prepares the player and gives it a surface. */
    private ActivityController<DFVideoActivity> play(String path)
    {
        return play(path, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private ActivityController<DFVideoActivity> play(String path, int orientation)
    {
        NativeAndroid._PlayMedia(path, false, 1, false, orientation, false);
        // The video activity is built from the intent DFMainActivity started, so it receives
        // exactly what _PlayMedia put in that intent.
        ActivityController<DFVideoActivity> video = Robolectric.buildActivity(DFVideoActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // No player exists when the activity refused the path, as in the empty-path test, and
        // get(0) would then throw.
        if (!players.isEmpty())
        {
            // Fires the prepared callback by hand, then gives each surface callback a 1920x1080
            // surface, playing the part of the system making the video's surface ready.
            shadowOf(players.get(0)).invokePreparedListener();
            VideoView view = video.get().findViewById(R.id.videoView);
            SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            {
                callback.surfaceChanged(holder, 0, 1920, 1080);
            }
        }
        return video;
    }

    private State state()
    {
        // Reads the first player created; this throws if no player was made.
        return shadowOf(players.get(0)).getState();
    }

    @Test
    public void aVideoPlaysPausesResumesAndStops()
    {
        ActivityController<DFVideoActivity> video = play(VIDEO);
        assertEquals(State.STARTED, state());
        assertTrue(NativeAndroid._IsVideoPlayerActive());

        NativeAndroid._PauseMedia();
        assertEquals(State.PAUSED, state());
        NativeAndroid._ResumeMedia();
        assertEquals(State.STARTED, state());

        NativeAndroid._StopMedia();
        // _StopMedia only asks the activity to finish. The player is released (END) and reported
        // inactive only once the controller has taken the activity through destroy.
        assertTrue(video.get().isFinishing());
        video.pause().stop().destroy();
        assertFalse(NativeAndroid._IsVideoPlayerActive());
        assertEquals(State.END, state());
    }

    @Test
    public void aLandscapeVideoWaitsForTheScreenToTurn()
    {
        ActivityController<DFVideoActivity> video = play(VIDEO, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The activity asks for landscape and, while the configuration is still portrait, leaves
        // the prepared player unstarted.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.get().getRequestedOrientation());
        assertEquals(State.PREPARED, state());

        // Switching the qualifiers to landscape and delivering the configuration change is what
        // lets playback start.
        RuntimeEnvironment.setQualifiers("+land");
        video.configurationChange();
        assertEquals(State.STARTED, state());
    }

    @Test
    public void aNewVideoStaysInChargeWhenTheOldOneCloses()
    {
        ActivityController<DFVideoActivity> old = play(VIDEO);
        play(VIDEO);
        // The second play finishes the first activity. Destroying that activity afterwards must
        // not mark the player inactive, because the newer activity is still showing a video.
        assertTrue(old.get().isFinishing());
        old.pause().stop().destroy();
        assertTrue(NativeAndroid._IsVideoPlayerActive());
    }

    @Test
    public void aWideVideoFitsTheWidthOfAPortraitScreen()
    {
        // Replaces the create listener from startTheGame so the shadow reports a 1920x1080 video
        // before it is prepared; the player is still recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
        {
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", 1080);
            players.add(player);
        });
        ActivityController<DFVideoActivity> video = play(VIDEO);
        Point screen = new Point();
        video.get().getWindowManager().getDefaultDisplay().getRealSize(screen);
        // Confirms the screen is portrait, so the width is the side the video must fit.
        assertTrue(screen.x < screen.y);

        ViewGroup.LayoutParams size = video.get().findViewById(R.id.videoView).getLayoutParams();
        assertEquals(screen.x, size.width);
        // The height follows the video's aspect ratio. On a 320-pixel-wide screen, 320 / (1920 /
        // 1080) = 180, with any fraction cut off by the int cast.
        assertEquals((int) (screen.x / (1920f / 1080f)), size.height);
    }

    @Test
    public void theOverlayTextShowsBetweenItsTimes()
    {
        ActivityController<DFVideoActivity> video = play(VIDEO);
        // The text is set to show from 2 to 4. The idle calls below add up to 1, then 3, then 6,
        // so the overlay is checked before, inside and after that span.
        NativeAndroid._setVideoTextOverlay("Chapter 1", 2, 4, 960, 540, 30, "#FFFF00", true);
        TextView overlay = video.get().findViewById(R.id.overlaydisplay);

        UnityMessages.idle(1);
        assertEquals("Chapter 1", overlay.getText().toString());
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        UnityMessages.idle(2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        UnityMessages.idle(3);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void anEmptyPathClosesThePlayerAndTellsUnity()
    {
        // No player is made for the empty path, so play skips the prepare steps. The error reads
        // "source|message|", with the activity's name as the source.
        ActivityController<DFVideoActivity> video = play("");
        assertTrue(video.get().isFinishing());
        assertTrue(UnityMessages.sent("OnExceptionCaught").get(0).startsWith("DFVideoActivity|Play Video failed, video file path is null or empty|"));
    }

    @Test
    public void aMissingFontOrSubtitleIsReportedAndTheVideoStillPlays()
    {
        // Both are set before play so they apply to the video about to start.
        NativeAndroid._setCustomFontForVideo("fonts/missing.ttf", true);
        NativeAndroid._AddSubtitleToVideo("/sdcard/missing.srt", 30, "#FFFFFF", false);
        play(VIDEO);
        assertEquals(State.STARTED, state());
        List<String> errors = UnityMessages.sent("OnExceptionCaught");
        // errors.toString() is the assertion message, so a failure prints every reported error.
        assertTrue(errors.toString(), errors.stream().anyMatch(error -> error.startsWith("DFVideoActivity|Cannot create customFont fonts/missing.ttf")));
        assertTrue(errors.toString(), errors.stream().anyMatch(error -> error.startsWith("DFVideoActivity|Adding subtitle source failed")));
    }

    @Test
    public void aMissingMovieIsReportedToUnity()
    {
        // PlayMovie reports its failure under its own source name, NA_PlayMovie.
        NativeAndroid.PlayMovie("movies/missing.mp4");
        assertTrue(UnityMessages.sent("OnExceptionCaught").get(0).startsWith("NA_PlayMovie|"));
    }
}
