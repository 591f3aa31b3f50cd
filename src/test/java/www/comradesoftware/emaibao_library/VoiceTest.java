/*
 * Records voice messages against a shadowed MediaRecorder and checks both the web screen's record
 * bar, opened by the OpenMic bridge call, and RecorActivity. Mic replaces the recorder. talk sets
 * what it will hear and then presses and releases a button. On stop, the shadow writes those bytes
 * into the recorder's output file and keeps that file's path in Mic.file. Uploads are compared
 * with the last bytes recorded by the base class's server, and the bar's state text is followed
 * through a TextWatcher. Mic.denied makes start fail, which tests the permission probe.
 */
package www.comradesoftware.emaibao_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

import www.comradesoftware.emaibao_library.record.RecorderManager;

/** Voice messages: the web screen's record bar (OpenMic) and RecorActivity. */
@Config(shadows = VoiceTest.Mic.class)
public class VoiceTest extends AppTestBase {

    /** The microphone: what it heard lands in the recorder's output file when recording stops. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * These fields are static so tests can set them without the shadow instance. They carry
         * over between tests, which is why denied is reset in a finally block.
         */
        static byte[] sound = new byte[0];
        /**
         * Output path of the last stopped recording, which lets a test rewrite that file before a
         * retry.
         */
        static String file;
        static boolean denied;

        @Override
        @Implementation
        protected void start() {
            if (denied) throw new RuntimeException("start failed."); // the microphone is refused to the app
            super.start();
        }

        @Override
        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) throw new IllegalStateException(); // as a device's recorder does
            super.stop();
            // The path is read after super.stop and is the one the app gave to setOutputFile.
            file = getOutputPath();
            try {
                // Files.write creates or truncates the file, so an empty sound gives a 0-byte
                // file.
                Files.write(Paths.get(file), sound);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * sound must be set before the press, because stop copies it when the release ends the
     * recording. The up event is stamped 900 ms after the down, and both touch the view at (5, 5).
     */
    static void talk(View button, String heard) {
        Mic.sound = heard.getBytes();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** the texts the view shows from now on, its present text first */
    static List<String> texts(TextView view) {
        // The watcher keeps adding to the returned list after the method returns, so callers read
        // later states from it; index 1 is the first change.
        List<String> shown = new ArrayList<>();
        shown.add(view.getText().toString());
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { shown.add(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        return shown;
    }

    private SingleWebActivity web;
    private TextView stateText;
    private List<String> states;

    private View openMic() {
        web = Robolectric.setupActivity(SingleWebActivity.class);
        web.api("OpenMic", "{\"ToID\":\"13800000002\",\"ErpCustomerID\":\"K1\"}", null);
        // Idling lets OpenMic's UI changes run before the views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        stateText = web.findViewById(R.id.icon_record_state_text);
        // Tracking starts only here, so states.get(0) is the text before the first recording.
        states = texts(stateText);
        // The returned layout is the state panel, which hides itself after a successful send.
        return web.findViewById(R.id.record_send_state_layout);
    }

    private void waitForState(String text) throws InterruptedException {
        waitFor(() -> text.contentEquals(stateText.getText()));
    }

    private byte[] lastUpload() {
        // The newest upload is the last element of the server's list.
        return server.getUploads().get(server.getUploads().size() - 1);
    }

    @Test
    public void voiceMessage() throws Exception {
        View state = openMic();
        View bar = web.findViewById(R.id.singleweb_record_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The final state is awaited first; the sending text must have appeared as the first
        // change along the way.
        talk(web.findViewById(R.id.text_record), "voice one");
        waitForState("语音发送成功！");
        assertEquals("语音发送中...", states.get(1));
        assertArrayEquals("voice one".getBytes(), lastUpload());
        waitFor(() -> state.getVisibility() == View.GONE); // a second later
        // CloseSub must hide the record bar again.
        web.api("CloseSub", "{}", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void failedUploadRetryAndCancel() throws Exception {
        View state = openMic();
        talk(web.findViewById(R.id.text_record), ""); // the stand-in refuses an empty file
        waitForState("发送失败！");
        View retry = web.findViewById(R.id.icon_record_state_icon_again);
        View cancel = web.findViewById(R.id.icon_record_state_icon_cancel);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Mic.file still points at the failed recording, so rewriting it lets a retry of the same
        // file succeed.
        Files.write(Paths.get(Mic.file), "voice two".getBytes());
        retry.performClick(); // the same file again
        waitForState("语音发送成功！");
        assertArrayEquals("voice two".getBytes(), lastUpload());
        waitFor(() -> state.getVisibility() == View.GONE);

        talk(web.findViewById(R.id.text_record), "");
        waitForState("发送失败！");
        // Cancel hides the state panel at once, with no wait.
        cancel.performClick();
        assertEquals(View.GONE, state.getVisibility());
    }

    @Test
    public void permissionProbe() {
        openMic();
        // The manager is built directly on the web activity, with the same ToID and ErpCustomerID
        // as the page's call.
        RecorderManager manager = new RecorderManager(web, "13800000002", "K1");
        new File(Environment.getExternalStorageDirectory(), "EMaiBaoRecord").mkdirs(); // as a recording makes it
        // isHasPermission must be true when the recorder starts and false when start throws.
        assertTrue(manager.isHasPermission());
        Mic.denied = true;
        try {
            assertFalse(manager.isHasPermission());
        } finally {
            // The flag is reset even on failure, because a static flag left set would deny the
            // microphone in later tests.
            Mic.denied = false;
        }
    }

    @Test
    public void recorActivity() {
        RecorActivity activity = Robolectric.setupActivity(RecorActivity.class);
        View icon = activity.findViewById(R.id.record_icon);
        View edit = activity.findViewById(R.id.recor_edit);
        View button = activity.findViewById(R.id.btn_record);
        // The icon toggles between text entry and the record button.
        icon.performClick();
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        ShadowLog.clear();
        talk(button, "hello");
        // RecorActivity logs the finished file's path under this tag, and the last such entry must
        // be the file that Mic wrote.
        List<ShadowLog.LogItem> ended = ShadowLog.getLogsForTag("--录音-->");
        assertEquals(Mic.file, ended.get(ended.size() - 1).msg);
        icon.performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
    }
}
