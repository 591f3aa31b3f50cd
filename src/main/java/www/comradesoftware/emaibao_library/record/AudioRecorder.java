/*
 * Serves RecordStrategy with one MediaRecorder per take. ready picks a time-stamped file and
 * configures a new recorder, start prepares and starts it, and stop ends and releases it.
 * getFilePath keeps naming the latest file until the next ready. Since stop drops the recorder,
 * every take needs its own ready before start.
 */
package www.comradesoftware.emaibao_library.record;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the microphone as AAC into <external storage>/EMaiBaoRecord/yyyy_MM_dd_HHmmss.aac, the
 * folder and name pattern RecorderManager.isHasPermission probes with.
 */
public class AudioRecorder implements RecordStrategy {

    private MediaRecorder mRecorder;
    /**
     * Resolved once, when the instance is created.
     */
    private String fileFolder = Environment.getExternalStorageDirectory().getPath() + "/EMaiBaoRecord";
    private String fileName = "";
    private boolean isRecording = false;

    /**
     * Names a new file after the current time and sets the recorder up for it.
     */
    @Override
    public void ready() {
        File folder = new File(fileFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        // Names have one-second resolution, so two ready calls within the same second produce the
        // same path.
        fileName = formatter.format(new Date(System.currentTimeMillis()));

        mRecorder = new MediaRecorder();
        // MediaRecorder needs the source set before the output format, and the output file and
        // encoder after it, all before prepare.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setOutputFile(getFilePath());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    @Override
    public void start() {
        // The flag makes a repeated start do nothing; it is set only after start succeeds, so
        // after a failed prepare, stop and getAmplitude do nothing.
        if (isRecording) {
            return;
        }
        try {
            mRecorder.prepare();
            mRecorder.start();
            isRecording = true;
        } catch (IOException e) {
            Log.e("AudioRecorder", "录音启动失败：" + e.getMessage());
        }
    }

    @Override
    public void stop() {
        if (!isRecording) {
            return;
        }
        // Clearing the flag before stopping means a second stop returns at once and getAmplitude
        // reports 0, even if the stop below throws.
        isRecording = false;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // MediaRecorder throws when nothing was recorded yet (a very short press).
            Log.e("AudioRecorder", "录音停止失败：" + e.getMessage());
        }
        // Release runs whether or not stop threw, so the microphone is freed in both cases.
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * The recorder's largest amplitude since the last call, 0 when not recording.
     */
    @Override
    public double getAmplitude() {
        if (!isRecording) {
            return 0;
        }
        return mRecorder.getMaxAmplitude();
    }

    @Override
    public void deleteOldFile() {
        // Deletes whatever file the last ready named; File.delete returns false without throwing
        // when the file is absent.
        new File(getFilePath()).delete();
    }

    @Override
    public String getFilePath() {
        return fileFolder + "/" + fileName + ".aac";
    }
}
