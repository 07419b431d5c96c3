/*
 * Plays a received burn video on a TextureView and closes the screen when a countdown equal to the
 * video's length in whole seconds runs out, or when the video is tapped. Playback is set up on
 * PlayerThread once the surface exists, and the player is stopped and released when the surface is
 * destroyed. The countdown ticks from a Timer, but every change to remainingSeconds and its text
 * is posted to mainHandler; onStop cancels the timer and onRestart resumes it from the remaining
 * count.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ChatBurnVideoShowActivity extends AbstractActivity implements TextureView.SurfaceTextureListener {

    private TextureView videoView;
    private String videoPath;
    private MediaPlayer mediaPlayer;

    private TextView countdownView;

    private Timer countdownTimer;
    private int remainingSeconds;
    /**
     * Both the player thread and the timer task post through this handler, so count updates all
     * happen on one thread.
     */
    public static Handler mainHandler = new Handler();
    /**
     * Wraps the TextureView's SurfaceTexture; null after the texture is destroyed.
     */
    private Surface surface;

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_chat_activity_burn_video);
        super.onCreate(savedInstanceState);
        countdownView = (TextView)findViewById(R.id.meet_chat_burn_time_down);
        videoView = (TextureView)findViewById(R.id.meet_video);
        videoView.setSurfaceTextureListener(this);
        // Path of the local video to play, supplied by the intent.
        videoPath = getIntent().getStringExtra("com.lorvofen.wemeet.extra.burn_video_path");
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Player setup needs this Surface, so it can only start once the texture is available.
        this.surface=new Surface(surface);
        PlayerThread playerthread =new PlayerThread();
        playerthread.start();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        this.surface=null;
        // Uses the player created on the worker thread; it is skipped if that thread has not
        // assigned it yet.
        if(mediaPlayer != null){
            mediaPlayer.stop();

            mediaPlayer.release();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
    public class PlayerThread extends Thread{

        @Override
        public void run() {
            try {
                // Assigned on this worker thread and read by onSurfaceTextureDestroyed on the UI
                // thread.
                mediaPlayer =new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.setSurface(surface);
                // Looping keeps the video on screen until the countdown ends.
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int newWidth, int newHeight) {
                        //视频的宽高比
                        int width=mediaPlayer.getVideoWidth();
                        int height=mediaPlayer.getVideoHeight();
                        // A size of zero means the video size is not known yet, so the layout is
                        // left unchanged.
                        if (width == 0 || height == 0 || newWidth == 0 || newHeight == 0) {
                            return;
                        }
                        float widthHeight=(float)width/(float)height;
                        DisplayMetrics metrics=new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int screenWidth=metrics.widthPixels;
                        int screenHeight=metrics.heightPixels;
                        float screenWidthHeight=(float)screenWidth/(float)screenHeight;
                        //如果视频的宽高比大于屏幕的宽高比
                        if(widthHeight>screenWidthHeight){
                            int  topMargin=(int)(screenHeight-(screenWidth * newHeight / newWidth))/2;
                            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.FILL_PARENT,
                                    RelativeLayout.LayoutParams.FILL_PARENT);
                            lp.setMargins(0, topMargin, 0, topMargin);
                            videoView.setLayoutParams(lp);
                        }else{//如果视频的宽高比小于屏幕的宽高比
                            // A 480x1080 video on the same screen has ratio 0.44, so 1920*480/1080
                            // = 853 and each side margin is (1080-853)/2 = 113 pixels.
                            int  leftMargin=(int)(screenWidth-(screenHeight * newWidth / newHeight))/2;
                            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.FILL_PARENT,
                                    RelativeLayout.LayoutParams.FILL_PARENT);
                            lp.setMargins(leftMargin, 0,leftMargin,0);
                            videoView.setLayoutParams(lp);

                        }
                    }
                });

            /* 准备及开始播放 */
                mediaPlayer.prepare();
                mediaPlayer.start();

                // Milliseconds are truncated to whole seconds, so 7450 ms gives 7 and a clip
                // shorter than one second gives 0.
                final int durationSeconds = mediaPlayer.getDuration()/1000;
                // The count, its text and the ticks are set on the UI thread once the duration is known.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        remainingSeconds = durationSeconds;
                        countdownView.setText(String.valueOf(remainingSeconds));
                        startCountdown();
                    }
                });

            } catch (Exception e) {
                // Any failure, such as a bad path, is only printed; the countdown never starts and
                // the screen stays until tapped.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        stopCountdown();
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Resumes only while time remains; a count of 0 means the countdown never started or has
        // already ended.
        if(remainingSeconds > 0){
            startCountdown();
        }
    }

    private void startCountdown(){
        // Cancelling any old timer first keeps onRestart from running two timers at once.
        if(null != countdownTimer){
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // First tick after one second, then one every second.
        countdownTimer.schedule(new ChatBurnVideoShowActivity.CountdownTask(), 1000, 1000);
    }

    private void stopCountdown(){
        if(null != countdownTimer){
            countdownTimer.cancel();
        }
    }

    private class CountdownTask extends TimerTask{

        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Starting from 7, the ticks show 6 down to 1 and the seventh reaches 0 and
                    // finishes; starting from 0, the first tick goes to -1 and finishes at once.
                    remainingSeconds--;
                    if(remainingSeconds > 0){
                        countdownView.setText(String.valueOf(remainingSeconds));
                    }
                    if(remainingSeconds <= 0){
                        stopCountdown();
                        finish();
                    }
                }
            });
        }
    }
}
