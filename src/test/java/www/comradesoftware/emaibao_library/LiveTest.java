/*
 * Exercises the live features through the web bridge. api("Live", ...) must start the camera
 * activity with a fixed set of extras. api("WatchLive", ...) must open the player over
 * MainActivity with a product page and a chat fed by the server. The helpers walk the window's
 * view tree depth first to find views by predicate, by visible text, or by the URL last loaded
 * into a WebViewEx. Tests run the main looper by hand, and those that leave the player running end
 * by hiding it so its polling stops.
 */
package www.comradesoftware.emaibao_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alivc.player.AliVcMediaPlayer;
import com.mivonix.views.WebViewEx;

import java.util.TreeMap;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import www.comradesoftware.emaibao_library.adapter.ChatAdapter;
import www.comradesoftware.emaibao_library.live.LiveCameraActivity;
import www.comradesoftware.emaibao_library.utils.AliYunLivePlayer;
import www.comradesoftware.emaibao_library.webservice.ErpService;

/** Live: pushing from the camera (Live) and watching a room with its chat (WatchLive). */
public class LiveTest extends AppTestBase {
    /**
     * The tests below look up room data, chat records and the player page with the id 1 that
     * matches this room.
     */
    static final String ROOM = "{\"URL\":\"rtmp://live.example/EMaiEMai/1\",\"Host\":\"1\"}";

    /**
     * The search is pre-order: the view itself is tested first, then each child in index order,
     * and the first match is returned, or null if none matches. For a view that is not a
     * ViewGroup, the instanceof check ends the loop at once.
     */
    static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Only shown views count, so text in a hidden branch is ignored. contentEquals compares
     * against any CharSequence, so styled text still matches.
     */
    static TextView text(Activity activity, String text) {
        return (TextView) find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    static WebViewEx playerPage(MainActivity main) {
        // String.valueOf turns a null last URL into "null". Without it, a WebViewEx that has
        // loaded nothing would throw on endsWith.
        return (WebViewEx) find(main.getWindow().getDecorView(), v -> v instanceof WebViewEx
                && String.valueOf(shadowOf((WebViewEx) v).getLastLoadedUrl()).endsWith("PhVideoGoods.aspx?ZBCKAutoID=1"));
    }

    @Test
    public void live() {
        SingleWebActivity web = Robolectric.setupActivity(SingleWebActivity.class);
        web.api("Live", "{\"URL\":\"rtmp://push.example/live/9\",\"Host\":\"3012\"}", null);
        // The bridge posts its work to the main looper, so idling is needed before the started
        // activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent push = shadowOf(web).getNextStartedActivity();
        assertEquals(LiveCameraActivity.class.getName(), push.getComponent().getClassName());
        TreeMap<String, Object> request = new TreeMap<>();
        Bundle extras = push.getExtras();
        // The extras go into a TreeMap so the string lists keys in sorted order, and the
        // comparison does not depend on the Bundle's internal order.
        for (String key : extras.keySet()) request.put(key, extras.get(key));
        assertEquals("{bestBitrate=600, cameraFacing=0, dx=14, dy=14, frameRate=30, hostID=3012, initBitrate=600, "
                + "maxBitrate=800, minBitrate=500, portrait=false, rtmpUrl=rtmp://push.example/live/9, site=1, "
                + "videoResolution=4, watermarkUrl=}", request.toString());

        // The activity is built from the very intent that was started, so it reads exactly the
        // extras checked above.
        Activity camera = Robolectric.buildActivity(LiveCameraActivity.class, push).setup().get();
        assertNotNull(text(camera, "推流地址：rtmp://push.example/live/9"));
        assertNotNull(text(camera, "直播服务器：3012"));
        // The extras carry portrait=false, and the camera screen must turn that into a landscape
        // request.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, camera.getRequestedOrientation());
    }

    @Test
    public void watchLive() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The user number is set only in this test. slowStreamAndSlowServer runs WatchLive with
        // the empty user left by newProcess.
        Global.UserNo = "13900000009";
        main.api("WatchLive", ROOM, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.player.isRuning());
        assertNotNull(playerPage(main));
        // The welcome line, the sold count and the viewer count all come from the server on other
        // threads, so the test waits for all three.
        waitFor(() -> text(main, "欢迎来到示例商城直播间") != null && text(main, "已售 36 件") != null
                && text(main, " 0 人") != null);

        EditText line = (EditText) find(main.getWindow().getDecorView(), v -> v instanceof EditText && "跟主播吹一下".contentEquals(((EditText) v).getHint()));
        line.setText("主播好");
        // The send action goes through the EditText's editor action listener. The test then waits
        // for the message and the new viewer count to appear.
        line.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> text(main, "主播好") != null && text(main, " 1 人") != null);
        assertEquals("", line.getText().toString());
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        // The close control is a TextView whose text is the ic_close string, so it is found by
        // that text.
        text(main, main.getString(R.string.ic_close)).performClick();
        assertFalse(main.player.isRuning());
        // Closing must reach the server. The test polls the room data until LookNum is back to 0.
        waitFor(() -> new ErpService().getVideoData("1").optInt("LookNum") == 0); // CloseLook
    }

    @Test
    public void slowStreamAndSlowServer() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.api("WatchLive", ROOM, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The test thread holds the lock on the server's private services object, so request
        // handlers waiting on it are held for the whole sleep. The main looper is not idled
        // meanwhile.
        synchronized (ReflectionHelpers.getField(server, "services")) { // it answers after 8 s: the chat polls of 6 and 7 s wait together
            Thread.sleep(8000);
        }
        // The media player is read from the private field named player inside main.player.
        AliVcMediaPlayer stream = ReflectionHelpers.getField(main.player, "player");
        assertTrue(stream.getCurrentPosition() > 6000); // a stream that has drawn no frame yet is not started over each second
        ListView chat = (ListView) find(main.getWindow().getDecorView(), v -> v instanceof ListView && ((ListView) v).getAdapter() instanceof ChatAdapter);
        // After the first chat batch arrives, the test waits one more second and idles, so any
        // duplicate delivery from the queued polls would show in the count.
        waitFor(() -> chat.getAdapter().getCount() > 0);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The server's full chat list for room 1, starting from record 0, must equal the adapter's
        // count. That proves the two delayed polls together added each record once.
        assertEquals(new ErpService().getChatRecordVideo("1", "0").length(), chat.getAdapter().getCount()); // each once
        // Hiding the player ends its polling so that nothing carries into the next test.
        main.player.hide();
    }

    @Test
    public void playerBackAndOpenURL() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.api("WatchLive", ROOM, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Back while the player is open closes only the player; the activity itself stays open.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.player.isRuning());
        assertFalse(main.isFinishing());

        main.api("WatchLive", ROOM, null);
        shadowOf(Looper.getMainLooper()).idle();
        WebViewEx page = playerPage(main);
        // The player's root view sits two levels above its page WebViewEx, and its width is the
        // one checked after it shrinks.
        View player = (View) page.getParent().getParent();
        ((AliYunLivePlayer) shadowOf(page).getJavascriptInterface("ComradeSoft")).api("OpenURL", "http://pos.example:88/goods.aspx?id=7");
        shadowOf(Looper.getMainLooper()).idle();
        // The URL opens in the main screen's own web view, not in the player page.
        assertEquals("http://pos.example:88/goods.aspx?id=7", shadowOf(main.currentWeb).getLastLoadedUrl());
        waitFor(() -> player.isShown() && player.getLayoutParams().width == 210); // shrunk to its small button
        assertFalse(main.player.isFullScreen());
        main.player.hide(); // stops its polling
    }
}
