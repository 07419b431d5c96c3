/*
 * Plays a recorded or forwarded mp4 on a looping VideoView while a VideoGLSurfaceView decodes the
 * same file through a SlideLutFilter, under a ScrawlView overlay the user draws and types on.
 * Swipes and index changes from the overlay set the filter's slide level, and handler runnables
 * animate that level to an end and then switch the filter number. The OK, save and story buttons
 * each start a background task that captures the overlay as a bitmap and has the surface view
 * record a new mp4. When recording ends, onFinished routes the result by flags: addToStory inserts
 * the built Feed and opens the main screen, exportRequested hands the file to onExported, and
 * anything else is a gallery save. Mute is a static flag applied to the system music stream on
 * resume and released on pause.
 */
package com.lorvofen.wemeet.base.scrawl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.camera.gpuimage.VideoGLSurfaceView;
import com.lorvofen.wemeet.base.camera.gpuimage.filter.SlideLutFilter;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.io.File;

/**
 * Acts as the surface view's recording-finished listener and the overlay's listener, so all
 * gesture and completion callbacks arrive here.
 */
public class BaseScrawlVideoActivity extends AbstractActivity
        implements VideoGLSurfaceView.OnFinishedListener, ScrawlView.ScrawlListener {

    private ScrawlView scrawlView;

    public VideoGLSurfaceView surfaceView;
    private SlideLutFilter videoFilter;

    public VideoView videoView;
    private String videoPath;

    public AudioManager audioManager;
    /**
     * Set in onResume and onPause; onFinished reads it to stop the decoder that was left running
     * for a recording made while the screen was in the background.
     */
    private boolean paused;

    private SaveTask saveTask;

    public CompoundTask compoundTask;

    /**
     * True while a compositing task is recording; pausePlayback then leaves the surface view
     * running so the recording can complete.
     */
    public boolean processing;

    /**
     * Static, so the choice outlives this instance and carries into the next launch;
     * openMainActivity resets it to false.
     */
    public static boolean muted = false;
    private CheckBox audioCheckBox;
    protected ImageView saveButton;
    protected ImageView storyButton;
    protected ImageView okButton;
    public boolean exportRequested = false;

    public MediaItem mediaItem;
    public String feedId;
    public boolean forwarded;
    /**
     * Milliseconds, written in onPrepared; the buttons read videoView.getDuration() directly
     * instead.
     */
    public int duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meet_story_video_scrawl);
        Log.i("MainCameraF", "the first time6 is : " + System.currentTimeMillis());
        scrawlView = (ScrawlView) findViewById(R.id.scrawl_view);
        scrawlView.cacheBackground();
        scrawlView.setListener(this);

        initState();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        processing = false;
        audioCheckBox = (CheckBox) findViewById(R.id.video_audio);
        saveButton = (ImageView) findViewById(R.id.video_save);
        storyButton = (ImageView) findViewById(R.id.video_story);
        okButton = (ImageView) findViewById(R.id.video_ok);
        forwarded = getIntent().getBooleanExtra("com.lorvofen.wemeet.extra.is_forward", false);
        feedId = getIntent().getStringExtra("com.lorvofen.wemeet.extra.view.feed_id");
        // A forwarded item plays its original local file, hides the audio toggle and overlay
        // controls, and onKeyDown and onClose never delete that file.
        if (forwarded) {
            mediaItem = (MediaItem) getIntent().getSerializableExtra("com.lorvofen.wemeet.extra.take_photos");
            videoPath = mediaItem.getOriginalLocalUri();
            audioCheckBox.setVisibility(View.INVISIBLE);
            scrawlView.hideControls();
            Logger.logInfo("-----------mItem------------" + mediaItem);
        } else {
            videoPath = getIntent().getStringExtra("com.lorvofen.wemeet.extra.burn_video_path");
            audioCheckBox.setVisibility(View.VISIBLE);
        }
        updateAudioIcon();
        setupButtons();

        surfaceView = (VideoGLSurfaceView) findViewById(R.id.surfaceView);
        surfaceView.setSourcePath(videoPath);
        surfaceView.setFinishedListener(this);
        // The cast requires the surface view's filter to be a SlideLutFilter; every slide and fade
        // call below goes through this reference.
        videoFilter = (SlideLutFilter) surfaceView.getCameraFilter();

        // Main-thread handler for the fade runnables; onDestroy clears all its callbacks before
        // releasing the filter.
        handler = new Handler();
    }

    /**
     * Runs on every resume because pausePlayback stops the VideoView and drops the reference; the
     * decode thread is restarted only when it was stopped.
     */
    private void playVideo() {
        videoView = (VideoView) findViewById(R.id.videoview);
        videoView.setVideoPath(videoPath);
        videoView.start();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = (int) videoView.getDuration();
            }
        });
        videoView.setOnCompletionListener(completionListener);
        if (surfaceView.isStopped()) {
            surfaceView.setStop(false);
            surfaceView.startDecodeThread();
        }

    }

    private void pausePlayback() {
        if (surfaceView != null && !processing) {
            surfaceView.setStop(true);
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    private void initState() {
    }

    /**
     * Restarts the VideoView on completion, so playback loops until pausePlayback.
     */
    private MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    videoView.start();
                }
            };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on an own recording deletes the source and temp files first; when forwarded, back
        // falls through and only volume-up is handled before the default.
        if (keyCode == KeyEvent.KEYCODE_BACK & !forwarded) {
            deleteTempFiles();
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                muted = false;
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                audioCheckBox.setBackgroundResource(R.drawable.meet_video_audio_open);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 删除临时文件
     */
    public void deleteTempFiles() {
        // Runs off the UI thread. The temp path is derived from the last ".mp4", e.g. /v/clip.mp4
        // gives /v/clip_temp.mp4, so videoPath must contain ".mp4" or substring throws on this
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File delFile = new File(videoPath);
                if (delFile != null & !delFile.isDirectory()) {
                    delFile.delete();
                }
                File tempFile = new File(videoPath.substring(0, videoPath.lastIndexOf(".mp4")) + "_temp.mp4");
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }).start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo("----onResume----");
        // Playback restarts before the file check below, so a missing file still briefly starts
        // the player before finish.
        paused = false;
        playVideo();
        // The system mute is re-applied on each resume because onPause releases it and the static
        // flag may have changed.
        if (muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        // Covers returning after the back key deleted the recording, and a null path from a
        // missing extra.
        if (videoPath != null) {
            File file = new File(videoPath);
            if (!file.exists()) {
                finish();
            }
        } else {
            finish();
        }
    }


    public void updateAudioIcon() {
        if (!muted) {
            audioCheckBox.setBackgroundResource(R.drawable.meet_video_audio_open);
        } else {
            audioCheckBox.setBackgroundResource(R.drawable.meet_video_audio_close);
        }
    }

    /**
     * The animation start is wrapped so that a background which is not an AnimationDrawable is
     * only logged and the click listeners are still attached.
     */
    private void setupButtons() {
        if (forwarded) {
            saveButton.setVisibility(View.GONE);
            storyButton.setVisibility(View.GONE);
        }
        try {
            okButton.setBackgroundResource(R.drawable.sliding_camear);
            AnimationDrawable animationDrawable = (AnimationDrawable) okButton.getBackground();
            animationDrawable.start();
        }catch (Exception e) {
            e.printStackTrace();
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are set before the task starts so onFinished routes the result to
                // onExported and pausePlayback keeps the decoder running.
                exportRequested = true;
                processing = true;
                if (compoundTask != null) {
                    compoundTask.cancel(true);
                }
                // Runs before the task is created; the task later captures the overlay layout in
                // compositeVideo. "video_ttl" is in whole seconds, e.g. 15400 ms gives 15.
                scrawlView.commitPendingText();
                compoundTask = new CompoundTask(BaseScrawlVideoActivity.this);
                compoundTask.execute(new Request().addParam("login_user", application.getLoginUser())
                        .addParam("video_ttl", videoView.getDuration() / 1000));
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrawlView.commitPendingText();
                if (saveTask != null) {
                    saveTask.cancel(true);
                }
                saveTask = new SaveTask(BaseScrawlVideoActivity.this);
                saveTask.execute(new Request().addParam("uid", Long.valueOf(application.getLoginUser().getUid()))
                        .addParam("local_path", videoPath));
            }
        });
        storyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Until the "burn_add_story_one_tip" preference is true, the story button opens a
                // confirmation dialog; once it is set, the story composite starts immediately.
                if (!PreferenceUtils.getBooleanFlag(BaseScrawlVideoActivity.this,
                        "burn_add_story_one_tip", false)){
                    showAddStoryDialog();
                }else{
                    addToStory = true;
                    scrawlView.commitPendingText();
                    if (compoundTask != null) {
                        compoundTask.cancel(true);
                    }
                    compoundTask = new CompoundTask(BaseScrawlVideoActivity.this);
                    compoundTask.execute(new Request().addParam("login_user", application.getLoginUser())
                            .addParam("video_ttl", videoView.getDuration() / 1000));
                }
            }
        });

        audioCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and the system stream follow the toggled static flag at once; onPause
                // and onResume keep the stream in step afterwards.
                muted = !muted;
                updateAudioIcon();
                if (muted){
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }else{
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }

            }
        });
    }

    private AlertDialog addDialog;
    private View addDialogView;

    /**
     * Builds a fresh dialog on each call with three choices: add now, add and stop asking, or
     * cancel.
     */
    public void showAddStoryDialog() {
        addDialogView = LayoutInflater.from(this).inflate(R.layout.meet_story_is_add_dialog, null);
        addDialog = new AlertDialog.Builder(this).setView(addDialogView).create();
        addDialog.show();
        addDialog.setCanceledOnTouchOutside(true);


        TextView addView = (TextView) addDialogView.findViewById(R.id.meet_story_add);
        TextView addNotRemindView = (TextView) addDialogView.findViewById(R.id.meet_story_add_not_remind);
        TextView cancelView = (TextView) addDialogView.findViewById(R.id.meet_story_cancle);

        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDialog.dismiss();
                addToStory = true;
                scrawlView.commitPendingText();
                if (compoundTask != null) {
                    compoundTask.cancel(true);
                }
                compoundTask = new CompoundTask(BaseScrawlVideoActivity.this);
                compoundTask.execute(new Request().addParam("login_user", application.getLoginUser())
                        .addParam("video_ttl", videoView.getDuration() / 1000));


            }
        });

        addNotRemindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persisting the flag makes later story taps skip this dialog through the branch
                // in setupButtons.
                PreferenceUtils.setBooleanFlag(application, "burn_add_story_one_tip", true);
                addDialog.dismiss();
                addToStory = true;
                scrawlView.commitPendingText();
                compoundTask = new CompoundTask(BaseScrawlVideoActivity.this);
                compoundTask.execute(new Request().addParam("login_user", application.getLoginUser())
                        .addParam("video_ttl", videoView.getDuration() / 1000));

            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDialog.dismiss();
            }
        });
    }

    /**
     * May be called off the UI thread, which is why UI work is posted. addToStory is tested before
     * exportRequested and each flag is cleared before dispatch, so only one outcome runs per
     * recording and the next one is not misrouted.
     */
    @Override
    public void onFinished(final boolean success, final File newFile) {
        if (addToStory) {
            addToStory = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    compoundTask.hideDialog();
                }
            });

            // Inserts the Feed built by CompoundTask, which must have run first; the main screen
            // opens only when recording succeeded and the insert returns true, otherwise the
            // screen stays with its dialog hidden.
            if (success && application.getStoryCore().getSyncDao().insertFeedSyncForVideo(application.getLoginUser().getUid(), feed)) {
                openMainActivity();
            }
            return;
        } else if (exportRequested) {
            exportRequested = false;
            onExported(newFile);
            return;
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processing = false;
                // The decoder was kept running because processing was true; if the user left
                // meanwhile, it is stopped now that recording is over.
                if (surfaceView != null && paused) {
                    surfaceView.setStop(true);
                }
                saveTask.hideDialog();
                if (success) {
                    CachedToast.showToastText(BaseScrawlVideoActivity.this, getString(R.string.meet_story_video_save_successful), Toast.LENGTH_SHORT).show();
                    // The scan broadcast lets media apps list the saved file.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(newFile);
                    intent.setData(uri);
                    sendBroadcast(intent);
                } else {
                    CachedToast.showToastText(BaseScrawlVideoActivity.this, getString(R.string.meet_story_video_save_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Empty hook for the OK button's result; it runs on whatever thread delivered onFinished and
     * does not reset processing.
     */
    public void onExported(File newFile) {

    }


    protected void hideKeyboard() {
        // peekDecorView returns null when the window has no decor yet; the token check also skips
        // a view that is not attached.
        View v = this.getWindow().peekDecorView();
        if (v != null && v.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Callbacks are cleared first so no fade runnable touches the filter after it is
        // destroyed. Since surfaceView is nulled before pausePlayback, that call only stops the
        // VideoView.
        handler.removeCallbacksAndMessages(null);
        scrawlView.recycleAll();
        surfaceView.destroyDrawingCache();
        videoFilter.destroy();
        videoFilter.destroyFramebuffers();
        videoFilter.releaseTextures();
        videoFilter = null;
        surfaceView = null;

        super.onDestroy();
        pausePlayback();
        Log.i("ScrawlVideoActivity", "the destroy is call ScrawlVideoActivity");
    }


    /**
     * Live swipe: the overlay's progress and direction go straight to the filter each frame.
     */
    @Override
    public void onSlide(int progress, int direction) {
        videoFilter.setSlideLevel(progress);
        videoFilter.setSlideLR(direction);
    }

    private Handler handler;
    /**
     * Filter number applied when a fade finishes; set by onIndexChanged and onFlip. fadeLevel is
     * scratch for the runnables.
     */
    private int savedLevel = 0;
    private int fadeLevel = 0;

    /**
     * Finishes a swipe toward the nearer end: above 127 it climbs by 2 every 5 ms, otherwise it
     * falls by 2. From 200: 202, 204, ..., 254, then 256 is clamped to 255 and the next run
     * completes. From 100 it falls to 0. Completion resets direction and level and applies
     * savedLevel.
     */
    Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            fadeLevel = videoFilter.getSlideLevel();

            if (fadeLevel > 127) {
                if (fadeLevel < 255) {
                    fadeLevel = fadeLevel + 2;
                    videoFilter.setSlideLevel(fadeLevel > 255 ? 255 : fadeLevel);
                    handler.postDelayed(fadeRunnable, 5);
                } else {
                    videoFilter.setSlideLR(0);
                    videoFilter.setFilterNum(savedLevel);
                    videoFilter.setSlideLevel(0);
                    handler.removeCallbacks(fadeRunnable);
                }
            } else if (fadeLevel > 0) {
                fadeLevel = fadeLevel - 2;
                videoFilter.setSlideLevel(fadeLevel < 0 ? 0 : fadeLevel);
                handler.postDelayed(fadeRunnable, 5);
            } else {
                videoFilter.setSlideLR(0);
                videoFilter.setFilterNum(savedLevel);
                videoFilter.setSlideLevel(0);
                handler.removeCallbacks(fadeRunnable);
            }
        }
    };

    /**
     * Steps down by 2 every 2 ms without clamping, e.g. 3, 1, -1; the run that sees -1 completes
     * and resets the level to 0.
     */
    Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            fadeLevel = videoFilter.getSlideLevel();

            if (fadeLevel > 0) {
                fadeLevel = fadeLevel - 2;
                videoFilter.setSlideLevel(fadeLevel);
                handler.postDelayed(fadeOutRunnable, 2);
            } else {
                videoFilter.setSlideLR(0);
                videoFilter.setFilterNum(savedLevel);
                videoFilter.setSlideLevel(0);
                handler.removeCallbacks(fadeOutRunnable);
            }
        }
    };
    /**
     * Steps up by 2 every 2 ms without clamping, e.g. 254 becomes 256, and the next run sees a
     * level of at least 255 and completes.
     */
    Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            fadeLevel = videoFilter.getSlideLevel();

            if (fadeLevel < 255) {
                fadeLevel = fadeLevel + 2;
                videoFilter.setSlideLevel(fadeLevel);
                handler.postDelayed(fadeInRunnable, 2);
            } else {
                videoFilter.setSlideLR(0);
                videoFilter.setFilterNum(savedLevel);
                videoFilter.setSlideLevel(0);
                handler.removeCallbacks(fadeInRunnable);
            }
        }
    };

    /**
     * The index is stored before posting so the fade applies it at the end.
     */
    @Override
    public void onIndexChanged(int index) {
        savedLevel = index;
        handler.post(fadeRunnable);
    }

    @Override
    public void onTouchStart() {

    }

    /**
     * loopCount becomes the filter number applied once the fade completes; the flip decides
     * whether the level runs down to 0 or up to 255.
     */
    @Override
    public void onFlip(boolean isFlip, int loopCount) {
        savedLevel = loopCount;
        if (isFlip) {
            //fade out
            handler.post(fadeOutRunnable);

        } else {
            //fade in
            handler.post(fadeInRunnable);
        }
    }

    @Override
    public void onClose() {
        // A forwarded item's file is not deleted, matching the back key.
        if (!forwarded) {
            deleteTempFiles();
        }
        hideKeyboard();
        finish();
    }

    /**
     * Saves to the shared videos directory. sendRequest only starts recording and returns, so the
     * result arrives later through onFinished, which hides this task's dialog.
     */
    private class SaveTask extends RequestDialogTask {

        public SaveTask(Context context) {
            super(context);
            setShowOnStart(true);
            showDialogWithMessage(getString(R.string.meet_story_save_vloading));
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            processing = false;
        }

        @Override
        protected Response sendRequest(Request request) {
            // Named by the current millisecond, e.g. story_<millis>.mp4; an existing file with
            // that name is removed first.
            File file = new File(FileUtils.getVideosDir(), "story_" + System.currentTimeMillis() + ".mp4");
            if (file.exists()) {
                file.delete();
            }

            processing = true;
            compositeVideo(file);
            return new Response.Builder().getResponse().addParam("isShow", true);
        }

        @Override
        protected void onPostExecute(Object msg) {
            onResponse((Response) msg);
        }

        @Override
        protected void onResponse(Response result) {
            super.onResponse(result);

        }
    }

    /**
     * Composites into the user's story directory and builds the Feed that onFinished inserts when
     * addToStory is set.
     */
    public class CompoundTask extends RequestDialogTask {

        public CompoundTask(Context context) {
            super(context);
            setShowOnStart(true);
            showDialogWithMessage(getString(R.string.meet_story_compound_vloading));
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Response sendRequest(Request request) {
            // Per-user directory with a millisecond name; its absolute path becomes the media
            // item's local URI.
            File file = new File(FileUtils.getStoryVideosDir(application.getLoginUser().getUid()), "temp_" + System.currentTimeMillis() + ".mp4");
            if (file.exists()) {
                file.delete();
            }

            int videoTtl = request.getIntParam("video_ttl");
            String localPath = file.getAbsolutePath();
            User currUser = (User) request.getObjectParam("login_user");

            feed = new Feed();
            feed.setCreated_at(application.getRunningTime());
            feed.setUpdated_at(application.getRunningTime());
            // The feed id and both timestamps come from the application's running time.
            feed.setFeedId(String.valueOf(application.getRunningTime()));
            feed.setDirection(2);
            StoryUser storyUser = StoryUser.copy(currUser);
            feed.setAuthor(storyUser);
            feed.setStatus(0);

            MediaItem mediaItem = new MediaItem();
            mediaItem.setOriginLocalUri(localPath);
            mediaItem.setType(1);
            // Duration in the seconds passed as "video_ttl" by the caller.
            mediaItem.setTimeLength(videoTtl);
            feed.setMedia(mediaItem);
            compositeVideo(file);
            return new Response.Builder().getResponse().addParam("isShow", true);
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            processing = false;
        }

        @Override
        protected void onPostExecute(Object msg) {
            onResponse((Response) msg);
        }

        @Override
        protected void onResponse(Response result) {
            super.onResponse(result);
        }
    }

    Feed feed;
    private boolean addToStory = false;


    /**
     * Captures the overlay on the calling task thread, then starts recording on the UI thread with
     * audio kept only when not muted and savedLevel as the filter number. An exception from
     * startRecording is only printed.
     */
    private void compositeVideo(final File saveFile) {
        final Bitmap bitmap = scrawlView.captureLayout();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    surfaceView.startRecording(saveFile.getPath(), !muted, bitmap, savedLevel);
                } catch (Exception E) {
                    E.printStackTrace();
                }
            }
        });
    }


    /**
     * 跳到首页主界面
     */
    private void openMainActivity() {
        // The system stream is unmuted before the static flag is cleared, because once it is false
        // onPause would no longer release the mute.
        startActivity(new IntentBuilder(this, MainActivity.class)
                .withSelectedMainPage(2).build());
        if (muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        muted = false;
        scrawlView.releaseBackground();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the system mute while away so other audio is not silenced; onResume reapplies
        // it from the static flag.
        paused = true;
        pausePlayback();
        if (muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
