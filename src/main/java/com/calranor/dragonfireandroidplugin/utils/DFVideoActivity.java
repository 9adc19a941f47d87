/*
 * Plays one full-screen video in its own activity. Other code drives it through static methods,
 * which reach the running activity through the static instance field. PlayMovie passes the
 * settings as intent extras, onCreate reads them, and PrepareMovie builds and synchronously
 * prepares a MediaPlayer. Playback begins only when Play finds the surface ready, the orientation
 * matching, the player prepared and the activity resumed, so surfaceChanged, onPrepared,
 * onConfigurationChanged and onResume each call Play and the last of them starts it. SubRip
 * subtitles arrive as timed text, while an overlay text is polled against the playback position
 * and placed in video coordinates. A locale broadcast sets a stored flag that makes the activity
 * finish or skip playback.
 */
package com.calranor.dragonfireandroidplugin.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.R;

import java.io.IOException;
import java.util.Objects;

/**
 * Serves as its own MediaPlayer listener and as the SurfaceHolder callback of the VideoView, so
 * player events and surface events all update the same gate fields that Play checks.
 */
public class DFVideoActivity extends Activity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnTimedTextListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback
{
    /**
     * Reference size for text scaling; only its x value, 1920, is read, as the divisor in
     * ScreenToVideoRatio for both axes.
     */
    private static final Point _defaultScreenSize = new Point(1920, 1080);
    private static final String TAG = "DFVideoActivity";
    /**
     * The static settings below can be set before any activity exists and outlive it until
     * onDestroy resets them, so values given before PlayMovie apply to the next video.
     */
    private static String _customFontPath = "";
    private static boolean _getCustomFontFromAssets = true;
    /**
     * Handler and task of the overlay text poll started by SetOverlayTextDisplay; the task reposts
     * itself through these two fields.
     */
    private static Handler _handler;
    private static Runnable _runnable;
    /**
     * An empty path means no subtitle track is added when the player is prepared.
     */
    private static String _subTitlesPath = "";
    private static boolean _subtitleIsBold;
    private static String _subtitleTextColor = "#FFFFFF";
    private static float _subtitleTextSize = 30;
    /**
     * The running activity, set in onCreate and cleared in onDestroy only while it still points at
     * that activity.
     */
    private static DFVideoActivity instance;
    private boolean    _isLoopVideo;
    private MediaPlayer _player;
    private String     _videoFilePath;
    private int        _videoOrientation;
    private int        _videoType;
    /**
     * The four flags below gate Play together with a non-null, non-playing _player; each is set by
     * a different callback.
     */
    private boolean _isActivityPaused     = false;
    private boolean _isFinishedPlaying    = false;
    private boolean _isOrientationChanged = false;
    private boolean _isSurfaceChanged     = false;
    private boolean _isPlayerPrepared     = false;
    private boolean _isSkipOnInput            = false;
    private boolean _isDisableCloseButton     = false;
    /**
     * Tracks registration so that UnRegisterForLocaleChange unregisters at most once, since
     * unregistering a receiver that was never registered throws.
     */
    private boolean _isLocaleReceiverRegistered = false;
    /**
     * Playback position in milliseconds saved by onPause and applied by Play after the next start;
     * zero means start from the beginning.
     */
    private int            _stopPosition       = 0;
    /**
     * Null makes setTypeface fall back to the default family while keeping the bold or normal
     * style.
     */
    private Typeface       _custom_font        = null;
    /**
     * Holder received in surfaceChanged and handed to the player in Play; cleared when the surface
     * is destroyed.
     */
    private SurfaceHolder  _surfaceHolder      = null;

    /**
     * Only records the change in preferences; onCreate, onRestart and onResume read that flag to
     * finish or hold back playback.
     */
    final BroadcastReceiver receiver_localeChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            PreferencesManager.setBoolean(context, "locale_changed", true);
        }
    };

    /**
     * Attaches the configured SubRip file as a timed text source and selects the first timed text
     * track, after which the player reports cues to onTimedText.
     */
    private void AddSubtitleForVideo(MediaPlayer _player)
    {
        if (_player == null || Objects.equals(_subTitlesPath, ""))
        {
            return;
        }

        try
        {
            // The path is read once here, so a later AddSubtitleToVideo path only applies to the
            // next prepared player.
            _player.addTimedTextSource(_subTitlesPath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);

            // Track info is read after adding the source so that the new subtitle track is
            // included in the list.
            int textTrackIndex = findTrackIndexFor(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, _player.getTrackInfo());
            if (textTrackIndex >= 0)
            {
                _player.selectTrack(textTrackIndex);
            }
            else
            {
                Log.w(TAG, "Cannot find text track!");
            }
        }
        catch (Exception exception)
        {
            // A subtitle failure is logged and reported but does not stop the video from playing.
            exception.printStackTrace();
            LogUtil.PrintVerbose(TAG, "Adding subtitle source failed " + exception.getMessage());
            UnityMessageUtils.SendExceptionCaughtToUnity(TAG, "Adding subtitle source failed " + exception.getMessage(), exception.getStackTrace());
        }
    }

    /**
     * \Brief Add subtitle to current playing video
     * \Param subtitlePath, the absolute path to the subtitle file, example: /storage/emulated/0/Android/data/com.calranor.dragonfireandroidplugin/files/YourHardSubTitle.srt
     * \Param subtitleTextSize Size of text for the subtitles. Passing -1 will be interpreted as default.
     * \Param subtitleTextColor Color of text for the subtitles
     * \Param isTextBold Defines if the text is bold or not
     **/
    public static void AddSubtitleToVideo(String subtitlePath, float subtitleTextSize, String subtitleTextColor, boolean isTextBold)
    {
        // Size, color and boldness are read on every DisplaySubtitle call and take effect on the
        // next cue; the path needs a new PrepareMovie.
        _subTitlesPath = subtitlePath;
        _subtitleIsBold = isTextBold;
        _subtitleTextColor = subtitleTextColor;
        _subtitleTextSize = subtitleTextSize;
    }

    /**
     * Loads the typeface from the app assets or from a file path into _custom_font; an empty path
     * or any load failure leaves it null, so text falls back to the default font.
     */
    private void CreateCustomFont(String filePath, boolean getFromAssets)
    {
        try
        {
            if (!filePath.isEmpty())
            {
                if (getFromAssets)
                {
                    _custom_font = Typeface.createFromAsset(getAssets(), filePath);
                }
                else
                {
                    _custom_font = Typeface.createFromFile(filePath);
                }
            }
            else
            {
                LogUtil.PrintVerbose(TAG, "Cannot create customFont filePath is empty");
                _custom_font = null;
            }
        }
        catch (Exception ex)
        {
            LogUtil.PrintVerbose(TAG, "Cannot create customFont: " + ex.getMessage());
            UnityMessageUtils.SendExceptionCaughtToUnity(TAG, "Cannot create customFont " + filePath + ": " + ex.getMessage(), ex.getStackTrace());
            _custom_font = null;
        }
    }

    /**
     * Positions, sizes and styles the overlay TextView on the UI thread so that the point given in
     * video pixels lands at the centre of the text.
     */
    private void DisplayTextOverlay(String _text, float _coordinateX, float _coordinateY, float _size, String _color, boolean _isBold)
    {
        DFVideoActivity.this.runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                TextView _textView         = DFVideoActivity.this.findViewById(R.id.overlaydisplay);
                VideoView _videoViewLayout = DFVideoActivity.this.findViewById(R.id.videoView);

                if (_textView != null)
                {
                    // Coordinates are computed only while the video plays and the text has been
                    // measured, because the video size and text width are needed; otherwise only
                    // the text is updated.
                    if (_player != null && _player.isPlaying() && _videoViewLayout != null && _textView.getWidth() != 0)
                    {
                        try
                        {
                            float _screenSizeVideoX    = ScreenToVideoRatio(_videoViewLayout.getWidth(), _defaultScreenSize.x);
                            float _screenSizeVideoY    = ScreenToVideoRatio(_videoViewLayout.getHeight(), _defaultScreenSize.x);
                            // Margins between the letterboxed video view and the screen edges, for
                            // example (1920 - 1440) / 2 = 240 horizontally.
                            float _videoStartCoord_X   = StartCoordinate(_videoViewLayout.getWidth(), GetScreenSize().x);
                            float _videoStartCoord_Y   = StartCoordinate(_videoViewLayout.getHeight(), GetScreenSize().y);
                            // Example: screen 1920 wide, view 1440 wide, video 640 wide, x = 320,
                            // text 200 wide: 1440 * 0.5 + 240 - 100 = 860, so the text centre sits
                            // at the screen centre 960.
                            float _overlayTextCoord_X  = ((GetScreenSize().x - (2 * _videoStartCoord_X)) * (_coordinateX / _player.getVideoWidth())) + _videoStartCoord_X - _textView.getWidth() / 2.0f;
                            float _overlayTextCoord_Y  = ((GetScreenSize().y - (2 * _videoStartCoord_Y)) * (_coordinateY / _player.getVideoHeight())) + _videoStartCoord_Y - _textView.getHeight() / 2.0f;

                            _textView.setTranslationX(_overlayTextCoord_X);
                            _textView.setTranslationY(_overlayTextCoord_Y);
                            // A size of zero keeps the text size already set; otherwise the size
                            // is scaled by the view's larger side against the 1920 reference.
                            if (_size != 0)
                            {
                                _textView.setTextSize(_size * (_videoViewLayout.getWidth() <= _videoViewLayout.getHeight() ? _screenSizeVideoY : _screenSizeVideoX));
                            }
                            _textView.setTextColor(Color.parseColor(_color));
                            if (_isBold)
                            {
                                _textView.setTypeface(_custom_font, Typeface.BOLD);
                            }
                            else
                            {
                                _textView.setTypeface(_custom_font, Typeface.NORMAL);
                            }
                        }
                        catch (Exception exception)
                        {
                            LogUtil.PrintVerbose(TAG, "Set Overlay Display Text cordinates failed : " + exception.getMessage());
                            UnityMessageUtils.SendExceptionCaughtToUnity(TAG, "Set Overlay Display Text cordinates failed : " + exception.getMessage(), exception.getStackTrace());
                        }
                    }
                    // The text is set even when placement was skipped or failed, so it keeps
                    // showing the latest string.
                    _textView.setText(_text);
                }
            }
        });
    }

    /**
     * Density of the full physical display, including any area taken by the system bars.
     */
    private float GetScreenDensity()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.density;
    }

    /**
     * Full physical display size in pixels, including the system bar area, matching the immersive
     * full-screen layout.
     */
    private Point GetScreenSize()
    {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * INVISIBLE rather than GONE keeps the view laid out, so its width stays non-zero for the
     * placement math in DisplayTextOverlay.
     */
    private void HideOverlayText(final boolean _isHide)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                final TextView _status = findViewById(R.id.overlaydisplay);
                _status.setVisibility(_isHide ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * True from onCreate until onDestroy sets _isFinishedPlaying.
     */
    public static boolean IsActive()
    {
        return instance != null && !instance._isFinishedPlaying;
    }

    /**
     * Calls the lifecycle method directly, saving the position and pausing the player without the
     * system pausing the activity.
     */
    public static void Pause()
    {
        if (instance != null)
        {
            instance.onPause();
        }
    }

    /**
     * Starts playback only when every gate is met; callers call it from each event that may
     * satisfy the last gate, and repeated calls are harmless because a playing player is skipped.
     */
    private void Play()
    {
        if (!_isActivityPaused && _isSurfaceChanged && _isOrientationChanged && _isPlayerPrepared && _player != null && !_player.isPlaying())
        {
            _player.setDisplay(_surfaceHolder);
            _player.start();

            // Example: paused at 12500 ms, the restarted player is sought back to 12.5 s.
            if (_stopPosition != 0)
            {
                _player.seekTo(_stopPosition);
            }
        }
        else
        {
            // Not an error as such: earlier callbacks reach this branch before all gates are met,
            // so it only logs which ones are missing.
            String errorMessage = "Play Video failed:";

            if (!_isOrientationChanged)
            {
                errorMessage += "[orientation not changed]";
            }
            if (!_isSurfaceChanged)
            {
                errorMessage += "[surface not changed]";
            }
            if (_player == null || !_isPlayerPrepared)
            {
                errorMessage += "[player not prepared]";
            }
            if (_player != null && _player.isPlaying())
            {
                errorMessage += "[player is already playing]";
            }
            if (_isActivityPaused)
            {
                errorMessage += "[Activity is Paused]";
            }

            LogUtil.PrintVerbose(TAG, errorMessage);
        }
    }

    /**
     * Finishes any running video, then launches a new activity with the settings; the new one's
     * onCreate replaces the static instance.
     */
    public static void PlayMovie(String filePath, boolean loopMovie, int videoType, boolean skipOnInput, int videoOrientation, boolean disableCloseButton)
    {
        // make sure there is no other video playing
        Stop();

        // Clears a stale locale flag so that the new activity's onCreate does not finish at once.
        setLocaleChanged(DFMainActivity.GetCurrentActivity(), false);

        Intent videoUnityIntent = new Intent(DFMainActivity.GetCurrentActivity(), DFVideoActivity.class);

        // These extra keys must match the ones read in onCreate.
        videoUnityIntent.putExtra("filePath", filePath);
        videoUnityIntent.putExtra("isLoopVideo", loopMovie);
        videoUnityIntent.putExtra("videoType", videoType);
        videoUnityIntent.putExtra("skipOnInput", skipOnInput);
        videoUnityIntent.putExtra("videoOrientation", videoOrientation);
        videoUnityIntent.putExtra("disableCloseButton", disableCloseButton);
        DFMainActivity.GetCurrentActivity().startActivity(videoUnityIntent);
    }

    /**
     * Sets up surface callbacks and orientation and creates, prepares and configures the player;
     * on a missing path or a prepare failure it reports the error and finishes the activity.
     */
    private void PrepareMovie(String filePath, int videoType, int videoOrientation, boolean loopMovie)
    {
        if (_videoFilePath == null || _videoFilePath.isEmpty())
        {
            LogUtil.PrintVerbose(TAG, "Play Video failed, video file path is null or empty");
            UnityMessageUtils.SendExceptionCaughtToUnity(TAG, "Play Video failed, video file path is null or empty", Thread.currentThread().getStackTrace());
            finish();

            return;
        }

        // Registering the callback is what lets surfaceChanged set the surface gate and supply the
        // holder.
        VideoView _videoViewLayout = this.findViewById(R.id.videoView);
        if (_videoViewLayout != null)
        {
            SurfaceHolder holder = _videoViewLayout.getHolder();
            holder.addCallback(this);
        }

        // Records whether the screen already matches the requested orientation so that Play need
        // not wait for onConfigurationChanged.
        int currentOrientation = getResources().getConfiguration().orientation;
        // check whether the current screen orientation already matches the requested video orientation
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {
            _isOrientationChanged = videoOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
        {
            _isOrientationChanged = videoOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else
        {
            _isOrientationChanged = videoOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        // no need to force a new orientation if it is already the good one
        if (!_isOrientationChanged)
        {
            // When the orientation differs, onConfigurationChanged sets the gate once the new
            // orientation is reported there.
            setRequestedOrientation(videoOrientation);
        }

        try
        {
            _player = new MediaPlayer();
            // Type 0 means a path inside the app assets; any other type is parsed as a URI.
            if (videoType == 0)
            {
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                if (assetFileDescriptor.getFileDescriptor() != null)
                {
                    // Offset and length are passed because the descriptor may cover more than this
                    // one asset.
                    _player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                }
                else
                {
                    LogUtil.PrintVerbose(TAG, "AssetFileDescriptor for filePath:" + filePath + " not found");
                    finish();
                }
                assetFileDescriptor.close();
            }
            else
            {
                Uri videoUri = Uri.parse(filePath);
                _player.setDataSource(this, videoUri);
            }

            // prepare blocks until the player is ready; the listeners are attached after it
            // returns.
            _player.prepare();
            _player.setLooping(loopMovie);
            _player.setOnBufferingUpdateListener(this);
            _player.setOnCompletionListener(this);
            _player.setOnPreparedListener(DFVideoActivity.this);
            _player.setOnVideoSizeChangedListener(this);
            _player.setOnTimedTextListener(this);

            AddSubtitleForVideo(_player);
        }
        catch (IOException e)
        {
            // A player that failed to prepare is released and dropped so that no later call uses
            // it, and the activity closes.
            e.printStackTrace();
            _player.release();
            _player = null;
            LogUtil.PrintVerbose(TAG, "Prepare movie failed with message :" + e.getMessage());
            UnityMessageUtils.SendExceptionCaughtToUnity(TAG, "Prepare movie failed with message :" + e.getMessage(), e.getStackTrace());
            finish();
        }
    }

    /**
     * The receiver stays registered for the activity's life and is removed in onDestroy.
     */
    private void RegisterForLocaleChange()
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        this.registerReceiver(receiver_localeChanged, filter);
        _isLocaleReceiverRegistered = true;
    }

    /**
     * Calls the lifecycle method directly, clearing the paused gate and trying Play again.
     */
    public static void Resume()
    {
        if (instance != null)
        {
            instance.onResume();
        }
    }

    /**
     * Turns a view size into a text scale in density-independent terms, for example 1920 / 1920 /
     * density 3 gives 0.333, so a size of 30 becomes 10; non-positive input gives 1.
     */
    private float ScreenToVideoRatio(float coordinate, float axisWidth)
    {
        if (coordinate <= 0 || axisWidth <= 0)
        {
            return 1.0f;
        }

        float ratio = (coordinate / axisWidth) / GetScreenDensity();

        if (Double.isNaN(ratio))
        {
            return 1.0f;
        }

        return ratio;
    }

    /**
     * Stores the font for later activities and, when a video is already running, loads it at once
     * for the next text updates.
     */
    public static void SetCustomFont(String custom_font_path, boolean getFromAssets) //ex../assets/DragonFire_regular.otf or /data/data/com.calranor.dragonfireandroidplugin/files/DragonFire_regular.otf
    {
        _customFontPath = custom_font_path;
        _getCustomFontFromAssets = getFromAssets;
        if (instance != null)
        {
            instance.CreateCustomFont(_customFontPath, _getCustomFontFromAssets);
        }
    }

    /**
     * \Brief Set a string to display in overlay over the playing video
     * \Param displayText String that you want to display in overlay
     * \Param textStartDuration Time in seconds from the start of the video at which the text is shown.
     * \Param textEndDuration Time in seconds from the start of the video at which the text is hidden. If both times are zero nothing is displayed.
     * \Param textCoordinate_X Coordinate of the text on the X axis of the video, center point of the overlay text is the reference for the coordinate.
     * \Param textCoordinate_Y Coordinate of the text on the Y axis of the video, center point of the overlay text is the reference for the coordinate.
     * \Param textSize Size of the text, zero keeps the current size
     * \Param textColor Color of the text
     * \Param isBoldText Defines if the text is bold or not
     **/
    public static void SetOverlayTextDisplay(final String displayText, final float textStartDuration, final float textEndDuration, final float textCoordinate_X, final float textCoordinate_Y, final float textSize, final String textColor, final boolean isBoldText)
    {
        // Both times zero means no window, so no poll is started.
        if (textStartDuration == textEndDuration && textStartDuration == 0)
        {
            return;
        }
        // The Handler binds to the calling thread's Looper, so the poll runs on that thread and
        // must be started from one that has a Looper.
        _handler = new Handler();
        _runnable = new Runnable()
        {
            public void run()
            {
                // Polls once a second by default; while nothing plays it only waits and posts
                // again.
                int delay = 1000;
                if (instance != null && instance._player != null && instance._player.isPlaying())
                {
                    // Position converted from milliseconds to seconds to compare with the start
                    // and end times.
                    float _currentPosition = ((float) instance._player.getCurrentPosition()) / 1000;
                    instance.DisplayTextOverlay(displayText, textCoordinate_X, textCoordinate_Y, textSize, textColor, isBoldText);
                    // Shown only inside the inclusive window from start to end time, hidden before
                    // and after.
                    instance.HideOverlayText(!(_currentPosition >= textStartDuration && _currentPosition <= textEndDuration));

                    // poll again earlier when the next show or hide time is less than a second away
                    if (textStartDuration > _currentPosition)
                    {
                        if (textStartDuration - _currentPosition < 1)
                        {
                            // Example: at 4.7 s with a start at 5.0 s the next poll runs after 300
                            // ms instead of 1000.
                            delay = (int) (1000 * (textStartDuration - _currentPosition));
                        }
                    }
                    else if (textEndDuration > _currentPosition)
                    {
                        if (textEndDuration - _currentPosition < 1)
                        {
                            delay = (int) (1000 * (textEndDuration - _currentPosition));
                        }
                    }
                }

                _handler.postDelayed(_runnable, delay);
            }
        };
        _handler.postDelayed(_runnable, 1000);
    }

    /**
     * Margin that centres a span inside the screen span, for example (1080 - 1080) / 2 = 0 for a
     * full-height view.
     */
    private float StartCoordinate(float video, float screen)
    {
        float offset = (screen - video) / 2.0f;
        if (Double.isNaN(offset))
        {
            return 0.0f;
        }
        return offset;
    }

    /**
     * Finishing lets onDestroy release the player and reset the static state.
     */
    public static void Stop()
    {
        if (instance != null)
        {
            instance.finish();
        }
    }

    private void UnRegisterForLocaleChange()
    {
        if (!_isLocaleReceiverRegistered)
        {
            return;
        }
        this.unregisterReceiver(receiver_localeChanged);
        _isLocaleReceiverRegistered = false;
    }

    /**
     * Pending messages are removed so that focus changes in quick succession leave one scheduled
     * call.
     */
    private void delayedImmersiveMode(int delay)
    {
        // we remove pending messages before scheduling a new one
        mImmersiveModeHandler.removeMessages(0);
        mImmersiveModeHandler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Hides the status and navigation bars with sticky immersion, so a swipe reveals them only for
     * a while, and lays content out under them.
     */
    private void enableImmersiveMode()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    /**
     * Returns the index of the first track of the given type, or -1 when none matches.
     */
    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfos)
    {
        for (int i = 0; i < trackInfos.length; ++i)
        {

            if (trackInfos[i].getTrackType() == mediaTrackType)
            {
                return i;
            }
        }

        return -1;

    }

    private boolean isLocaleChanged()
    {
        return PreferencesManager.getBoolean(this, "locale_changed", false);
    }

    /**
     * Marks the audio as movie content for media playback so the system routes and handles it as
     * such.
     */
    private void setAudioAttributes(MediaPlayer _player)
    {
        _player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
    }

    /**
     * Stored through preferences so the flag survives between activity instances.
     */
    private static void setLocaleChanged(Context context, boolean changed)
    {
        PreferencesManager.setBoolean(context, "locale_changed", changed);
    }

    /**
     * Sizes the VideoView to the largest box with the video's aspect ratio that fits the screen,
     * once the player is prepared and the orientation matches.
     */
    private void setupVideoLayout(MediaPlayer player)
    {
        if (_isPlayerPrepared && _isOrientationChanged && player != null)
        {
            // For now we use the android view layout to correspond our video player, so based on the width and height of the mediaplayer, we create the appropriate size closer to the full screen.
            Point screenSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(screenSize);

            int width         = screenSize.x;
            int height        = screenSize.y;
            int mediaWidth    = player.getVideoWidth();
            int mediaHeight   = player.getVideoHeight();
            // Example: a 640x480 video gives 1.333, below 1920/1080 = 1.778, so the view becomes
            // 1440x1080; a 16:9 video on a 1080x1920 portrait screen becomes 1080x607.
            float videoRatio = (float) mediaWidth / mediaHeight;
            float fixedWidth  = width;
            float fixedHeight = height;

            VideoView _videoView           = this.findViewById(R.id.videoView);
            ViewGroup.LayoutParams _params = _videoView.getLayoutParams();

            // A video wider than the screen's ratio fills the width, any other the height, in
            // portrait as in landscape.
            if (videoRatio > (fixedWidth / fixedHeight))
            {
                _params.width = width;
            }
            else
            {
                _params.width = (int) (fixedHeight * videoRatio);
            }
            if (videoRatio > (fixedWidth / fixedHeight))
            {
                _params.height = (int) (fixedWidth / videoRatio);
            }
            else
            {
                _params.height = height;
            }

            _videoView.setLayoutParams(_params);
        }
    }

    /**
     * Shows a subtitle cue on the UI thread, only while the player is playing, with the size,
     * color, weight and font currently configured.
     */
    public void DisplaySubtitle(MediaPlayer mPlayer, String _text)
    {
        DFVideoActivity.this.runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                TextView srtLabel = DFVideoActivity.this.findViewById(R.id.subtitle);
                VideoView _videoViewLayout = DFVideoActivity.this.findViewById(R.id.videoView);

                if (srtLabel != null && mPlayer != null && _videoViewLayout != null && mPlayer.isPlaying())
                {
                    srtLabel.setText(_text);
                    float _screenSizeVideoX = ScreenToVideoRatio(_videoViewLayout.getWidth(), _defaultScreenSize.x);
                    float _screenSizeVideoY = ScreenToVideoRatio(_videoViewLayout.getHeight(), _defaultScreenSize.x);

                    // A non-positive size, such as the -1 default, keeps the label's current text
                    // size.
                    if (_subtitleTextSize > 0)
                    {
                        srtLabel.setTextSize(_subtitleTextSize * (_videoViewLayout.getWidth() <= _videoViewLayout.getHeight() ? _screenSizeVideoY : _screenSizeVideoX));
                    }
                    srtLabel.setTextColor(Color.parseColor(_subtitleTextColor));
                    if (_subtitleIsBold)
                    {
                        srtLabel.setTypeface(_custom_font, Typeface.BOLD);
                    }
                    else
                    {
                        srtLabel.setTypeface(_custom_font, Typeface.NORMAL);
                    }
                }
            }
        });
    }

    // re-enable immersive mode whenever the system bars become visible again
    public void UiChangeListener()
    {

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                // A cleared fullscreen flag means the status bar is showing.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    enableImmersiveMode();
                }
            }
        });
    }

    /**
     * When skipping is enabled, any touch finishes the video, including the first down event; the
     * event is still dispatched.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (_isSkipOnInput)
        {
            finish();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A disabled close button also blocks closing with the back key.
     */
    @Override
    public void onBackPressed()
    {
        // nothing happens if _isDisableCloseButton is enable, otherwise we use super.onBackPressed()
        if (!_isDisableCloseButton)
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
    {
    }

    /**
     * With looping on, the player does not report completion, so only a non-looping video ends the
     * activity here.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        finish();
    }

    /**
     * Sets the orientation gate once the requested orientation is reported, resizes the view for
     * it and tries to start playback.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The configuration's orientation values are not ActivityInfo's: landscape is 2 here, 0 there.
        if (newConfig.orientation == (_videoOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT))
        {
            _isOrientationChanged = true;
            setupVideoLayout(_player);
            Play();
        }
    }

    /**
     * Reads the launch settings, prepares the player and wires the close button; playback itself
     * starts later from the callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A locale change flagged since launch closes the video instead of playing it.
        if (isLocaleChanged())
        {
            setLocaleChanged(this, false);
            finish();
            return;
        }

        RegisterForLocaleChange();

        setContentView(R.layout.activity_fullscreen);

        // Set before preparing so that static calls and the immersive handler reach this activity.
        instance = this;

        Intent unityIntent = getIntent();


        if (unityIntent != null)
        {
            UiChangeListener();

            _videoFilePath = unityIntent.getStringExtra("filePath");
            _isLoopVideo = unityIntent.getBooleanExtra("isLoopVideo", false);
            _isSkipOnInput = unityIntent.getBooleanExtra("skipOnInput", false);
            _isDisableCloseButton = unityIntent.getBooleanExtra("disableCloseButton", false);
            _videoType = unityIntent.getIntExtra("videoType", 0);
            // When no orientation is passed, the user's orientation preference is requested.
            _videoOrientation = unityIntent.getIntExtra("videoOrientation", ActivityInfo.SCREEN_ORIENTATION_USER);
            PrepareMovie(_videoFilePath, _videoType, _videoOrientation, _isLoopVideo);

            final Button closeButton = findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    finish();
                }
            });
            // The button still exists but ignores clicks when closing is disabled.
            closeButton.setEnabled(!_isDisableCloseButton);

            // Loads the font stored by an earlier SetCustomFont call, since that call found no
            // instance to load it into.
            CreateCustomFont(_customFontPath, _getCustomFontFromAssets);

            DisplaySubtitle(_player, "");
            // The overlay starts hidden; the poll from SetOverlayTextDisplay shows it during its
            // time window.
            HideOverlayText(true);
        }
        else
        {
            LogUtil.PrintVerbose(TAG, "Intent is null cannot start video");
            UnityMessageUtils.SendExceptionCaughtToUnity(TAG, "Intent is null cannot start video", Thread.currentThread().getStackTrace());
            finish();
        }
    }

    /**
     * Releases the player and pending work and, when this is still the current instance, resets
     * all static settings to their defaults.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        //Close the player
        if (_player != null)
        {
            _player.stop();
            _player.release();
        }
        _player = null;
        _surfaceHolder = null;
        // Makes IsActive false and stops onRestart from preparing again.
        _isFinishedPlaying = true;
        mImmersiveModeHandler.removeMessages(0);
        // A video that PlayMovie has already replaced leaves the static state to the new one.
        if (instance == this)
        {
            if (_handler != null)
            {
                _handler.removeMessages(0);
            }
            _handler = null;
            _runnable = null;
            _subTitlesPath = "";
            _subtitleTextSize = 30;
            _subtitleTextColor = "#FFFFFF";
            _subtitleIsBold = false;
            _customFontPath = "";
            _getCustomFontFromAssets = true;
            instance = null;
        }
        UnRegisterForLocaleChange();
    }

    /**
     * Saves the position before pausing so that Play can seek back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        _isActivityPaused = true;

        if (_player != null && _player.isPlaying())
        {
            _stopPosition = _player.getCurrentPosition();
            _player.pause();
        }
    }

    /**
     * Sets the prepared gate, applies the audio attributes, sizes the view and tries to start
     * playback.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        _isPlayerPrepared = true;
        setAudioAttributes(mediaPlayer);
        setupVideoLayout(mediaPlayer);
        Play();
    }

    /**
     * The player is released when the surface is destroyed; returning to the activity builds a new
     * one unless playback ended or the locale changed.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (!_isFinishedPlaying && _player == null && !isLocaleChanged())
        {
            PrepareMovie(_videoFilePath, _videoType, _videoOrientation, _isLoopVideo);
        }
    }

    /**
     * Clears the paused gate; with a changed locale playback stays stopped.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        _isActivityPaused = false;
        if (!isLocaleChanged())
        {
            Play();
        }
    }

    /**
     * Hands each cue to DisplaySubtitle through a Handler on the callback thread; a null cue is
     * ignored and null text is shown as empty.
     */
    @Override
    public void onTimedText(final MediaPlayer mp, final TimedText text)
    {
        if (text != null)
        {
            // mp.isPlaying() throws an IllegalStateException once the player is released,
            // so it is called inside the try catch
            Handler handle = new Handler();
            handle.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (mp != null && mp.isPlaying())
                        {
                            DisplaySubtitle(mp, text.getText() != null ? text.getText() : "");
                        }
                    }
                    catch (IllegalStateException exception)
                    {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
    {
    }

    /**
     * Immersive mode is reapplied a second after focus returns; losing focus cancels any pending
     * request.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // immersive mode is applied one second after the window gains focus
        if (hasFocus)
        {
            delayedImmersiveMode(1000);
        }
        else
        {
            mImmersiveModeHandler.removeMessages(0);
        }
    }

    /**
     * Message 0 means apply immersive mode; it acts on the current static instance.
     */
    private final Handler mImmersiveModeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (DFVideoActivity.instance != null)
            {
                DFVideoActivity.instance.enableImmersiveMode();
            }
        }
    };


    /**
     * Sets the surface gate, keeps the holder for the player and tries to start playback.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
        _isSurfaceChanged = true;
        _surfaceHolder = surfaceHolder;
        Play();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
    }

    /**
     * Releases the player with the surface, clearing the surface gate; onRestart prepares a new
     * player and onPause has already saved the position.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        if (_player != null)
        {
            _isSurfaceChanged = false;
            _surfaceHolder = null;
            _player.stop();
            _player.release();
            _player = null;
        }
    }
}
