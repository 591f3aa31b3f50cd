/*
 * Turns touch events into calls on a RecordStrategy and swaps the label between an idle text and a
 * recording text. setAudioRecord and setRecordListener must both be called before the first touch
 * reaches the view, since every press drives ready, start and stop on the strategy and every
 * release calls the listener.
 */
package www.comradesoftware.emaibao_library.record;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Press to talk: pressing starts a recording, releasing stops it and hands the file's path to the
 * listener, a cancelled touch deletes the file.
 */
public class RecordTextView extends TextView {

    public interface RecordListener {
        void recordEnd(String filePath);
    }

    private static final String TEXT_NORMAL = "按住 说话";
    private static final String TEXT_RECORDING = "松开 结束";

    private RecordStrategy mAudioRecorder;
    private RecordListener mRecordListener;

    public RecordTextView(Context context) {
        this(context, null);
    }

    public RecordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fills in the idle text only when neither the layout nor the caller gave one, so a
        // layout's own text wins.
        if (TextUtils.isEmpty(getText())) {
            setText(TEXT_NORMAL);
        }
    }

    public void setAudioRecord(RecordStrategy audioRecorder) {
        mAudioRecorder = audioRecorder;
    }

    public void setRecordListener(RecordListener recordListener) {
        mRecordListener = recordListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass still sees the event for its press state and clicks, but its return value
        // is dropped.
        super.onTouchEvent(event);
        // getAction is compared without masking, so moves and secondary-pointer actions match no
        // case and fall through.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setText(TEXT_RECORDING);
                // A fresh file and recorder on every press; ready must come before start because
                // the previous stop released the old recorder.
                mAudioRecorder.ready();
                mAudioRecorder.start();
                break;
            case MotionEvent.ACTION_UP:
                setText(TEXT_NORMAL);
                // Stopping comes first so the file is finished before the listener receives its
                // path.
                mAudioRecorder.stop();
                mRecordListener.recordEnd(mAudioRecorder.getFilePath());
                break;
            case MotionEvent.ACTION_CANCEL:
                setText(TEXT_NORMAL);
                mAudioRecorder.stop();
                // A cancel, such as a parent taking over the gesture, discards the take instead of
                // reporting it.
                mAudioRecorder.deleteOldFile();
                break;
        }
        // Returning true claims the gesture, so the UP or CANCEL that ends it comes back to this
        // view after DOWN.
        return true;
    }
}
