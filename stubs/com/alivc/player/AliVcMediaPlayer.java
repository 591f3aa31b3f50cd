// Stand-in for the Aliyun live player SDK's AliVcMediaPlayer. No video is decoded or drawn:
// it keeps the stream URL and the play state. prepareAndPlay marks it playing and reports
// prepared; stop and destroy end playing without calling any listener back. With no decoder
// the video width stays 0 and there is no error code.
package com.alivc.player;

import android.content.Context;
import android.view.SurfaceView;

public class AliVcMediaPlayer implements MediaPlayer {
    private String url;
    private boolean playing;
    private long startedAt;
    private int position;
    private MediaPlayerPreparedListener preparedListener;
    private MediaPlayerSeekCompleteListener seekCompleteListener;

    public AliVcMediaPlayer(Context context, SurfaceView surfaceView) {
    }

    public void prepareAndPlay(String url) {
        this.url = url;
        playing = false;
        position = 0;
        play();
        if (preparedListener != null)
            preparedListener.onPrepared();
    }

    public void play() {
        if (url != null && !playing) {
            playing = true;
            startedAt = System.currentTimeMillis();
        }
    }

    public void stop() {
        if (playing)
            position = getCurrentPosition();
        playing = false;
    }

    public void destroy() {
        stop();
        url = null;
        preparedListener = null;
        seekCompleteListener = null;
    }

    public void releaseVideoSurface() {
    }

    public boolean isPlaying() {
        return playing;
    }

    /** milliseconds played since the last start, counted on from a seek */
    public int getCurrentPosition() {
        return playing ? position + (int) (System.currentTimeMillis() - startedAt) : position;
    }

    public void seekTo(int msc) {
        position = msc;
        startedAt = System.currentTimeMillis();
        if (seekCompleteListener != null)
            seekCompleteListener.onSeekCompleted();
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getErrorCode() {
        return 0;
    }

    public double getPropertyDouble(int key, double defaultValue) {
        return defaultValue;
    }

    // nothing is decoded or drawn: the scaling, decoder, buffer and log settings change nothing

    public void setVideoScalingMode(VideoScalingMode mode) {
    }

    public void setDefaultDecoder(int decoder) {
    }

    public void setMaxBufferDuration(int msc) {
    }

    public void enableNativeLog() {
    }

    public void disableNativeLog() {
    }

    public void setPreparedListener(MediaPlayerPreparedListener listener) {
        preparedListener = listener;
    }

    public void setSeekCompleteListener(MediaPlayerSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    // with no decoder there is no error, info, completion, size change or buffering to report,
    // and stop() calls nobody back

    public void setErrorListener(MediaPlayerErrorListener listener) {
    }

    public void setInfoListener(MediaPlayerInfoListener listener) {
    }

    public void setCompletedListener(MediaPlayerCompletedListener listener) {
    }

    public void setVideoSizeChangeListener(MediaPlayerVideoSizeChangeListener listener) {
    }

    public void setBufferingUpdateListener(MediaPlayerBufferingUpdateListener listener) {
    }

    public void setStopedListener(MediaPlayerStopedListener listener) {
    }
}
