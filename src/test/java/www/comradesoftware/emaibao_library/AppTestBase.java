/*
 * Gives the Robolectric tests a StubServer and a reset app state. The server is started once, and
 * the JVM's http and https proxy properties point at its port, so the app's network code reaches
 * only that server. Before every test, the static fields of Global and MainActivity are reset and
 * FileProvider's static path cache is emptied. Subclasses then drive activities and use three
 * helpers: waitFor pumps the main looper while background threads answer, signUp registers a phone
 * through ErpService, and dialogText reads a view from the newest dialog.
 */
package www.comradesoftware.emaibao_library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import www.comradesoftware.emaibao_library.webservice.ErpService;

/**
 * The app as its host runs it: the stand-in server started once and every http:// request sent
 * to it through the JVM's proxy setting; the app's static state cleared before each test, as a
 * new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The field is static, so later test classes loaded in the same sandbox reuse the running
        // server instead of starting another.
        if (server != null) return;
        // The port is read back through getPort for the proxy properties below.
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // An empty nonProxyHosts list leaves no host exempt, so local hosts go through the proxy
        // as well.
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1"); // https:// too reaches nothing but the stand-in
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @Before
    public void newProcess() throws Exception {
        // each Robolectric sandbox (e.g. another graphics mode) holds its own server: point the proxy at it
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // HostStartTest calls this method again in the middle of a test, so it can launch the app
        // a second time from this reset state.
        Global.Inited = false;
        Global.UserNo = "";
        Global.CtxMain = null;
        Global.currentCtx = null;
        MainActivity.CTX = null;
        // FileProvider keeps each authority's folders in a static cache; each test has its own folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (network work runs on other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s. Each round sleeps 20 ms so background threads can progress, then
        // runs everything queued on the main looper, because their results are posted there. That
        // gives at most about 750 rounds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is already true
            // returns at once without idling. After 15 s the test fails instead of looping
            // forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Registers phone with the stand-in through the app's service, as the register screen does. */
    protected static void signUp(String phone) throws Exception {
        ErpService erp = new ErpService();
        // The second argument is "0" here, and getSentCode takes the same value, so the code that
        // is read is the one this request sent. MainScreenTest's login uses "1".
        erp.SendPhoneCode(phone, "0");
        erp.ErpRegister(phone, server.getSentCode(phone, "0"));
    }

    /** The text of view id in the latest dialog shown, or null. */
    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        // Returns null when no dialog was shown, when the id is not in it, or when the view is not
        // a TextView.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
