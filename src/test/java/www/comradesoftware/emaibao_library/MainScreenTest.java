/*
 * Drives SingleWebActivity after a full login flow against the server. loggedIn registers a phone,
 * enters the sent code on LoginActivity, and builds the screen from the intent that login started.
 * The first test checks the signed login URL, the bottom menus, the sub web view opened for NoNav
 * pages, the retry and error handling of page loads, and pull to refresh. The second checks the JS
 * bridge answers, the routing of off-domain links to an outside activity, and logout clearing the
 * stored user. idle runs the main looper wherever the activity posts its work.
 */
package www.comradesoftware.emaibao_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivonix.views.WebViewEx;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import www.comradesoftware.emaibao_library.bll.SystemBLL;

/** The main web screen as goMain opens it after a login, and its JS bridge. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void mainScreenLoadsMenusSubViewErrorsAndRefresh() throws Exception {
        SingleWebActivity main = loggedIn("13900000405");
        WebViewEx web = main.currentWeb;
        ShadowWebView shadow = shadowOf(web);
        // The first page is this handler URL followed by a JSON param that holds Data and Sign.
        String handler = Global.Domain + "Handler/Api/AppHandler.ashx?param=";
        assertTrue(shadow.getLastLoadedUrl().startsWith(handler));
        // The part after the prefix parses directly as JSON, so it is not URL-encoded here.
        JSONObject param = new JSONObject(shadow.getLastLoadedUrl().substring(handler.length()));
        assertEquals("{\"UserNo\":\"13900000405\",\"act\":\"Login\"}", param.getString("Data"));
        // Sign is checked only for its shape: 32 lowercase hex digits.
        assertTrue(param.getString("Sign").matches("[0-9a-f]{32}"));

        LinearLayout bottom = main.findViewById(R.id.main_layout_bottom);
        // Each menu item is a ViewGroup whose second child is its label, and menuNames joins the
        // labels with spaces.
        assertEquals("首页 分类 进货单 消息 我的", menuNames(bottom));
        // The third item loads its page in the main web view.
        bottom.getChildAt(2).performClick();
        assertEquals(Global.Domain + "B2BPhClient/Pages/OrderList.aspx", shadow.getLastLoadedUrl());

        WebViewClient client = shadow.getWebViewClient();
        String noNav = Global.Domain + "B2BPhClient/Pages/Message.aspx?NoNav=1";
        // A URL with NoNav=1 opens in the sub web view and hides the main layout.
        client.shouldOverrideUrlLoading(web, noNav);
        WebViewEx sub = main.findViewById(R.id.sub_webview);
        assertEquals(View.VISIBLE, sub.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());
        assertEquals(noNav, shadowOf(sub).getLastLoadedUrl());
        // A full back press, down then up, closes the sub view and shows the main layout again.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, sub.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());

        String missing = Global.Domain + "B2BPhClient/Pages/Missing.aspx";
        Dialog loading = null;
        // The loop runs maxRetryCount + 1 loads. Each error reloads the same URL until the retries
        // are used up, so a maxRetryCount of 2 would give 3 passes.
        for (int load = 0; load <= web.maxRetryCount; load++) {
            client.onPageStarted(web, missing, null);
            idle();
            // The dialog from the first pass is kept, so each later pass checks that this same
            // dialog is still showing.
            if (loading == null) loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            client.onReceivedError(web, -2, "net::ERR", missing);
            client.onPageFinished(web, missing);
            idle();
            // The last loaded URL stays the missing page, which is reloaded on every retry.
            assertEquals(missing, shadow.getLastLoadedUrl());
        }
        // After the last allowed error, the dialog closes and the error view appears.
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.error).getVisibility());
        client.onPageStarted(web, handler, null); // a page that loads after the errors closes its dialog
        idle();
        client.onPageFinished(web, handler);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.error).getVisibility());
        // A loading dialog cancelled by an outside touch must not stop the next page start from
        // showing one again.
        client.onPageStarted(web, handler, null);
        idle();
        ShadowDialog.getLatestDialog().cancel(); // touched outside the loading dialog
        client.onPageFinished(web, handler);
        client.onPageStarted(web, handler, null);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The sub view is reopened. Its own client counts its retries separately from the main
        // view's.
        client.shouldOverrideUrlLoading(web, noNav);
        WebViewClient subClient = shadowOf(sub).getWebViewClient();
        // maxRetryCount + 1 errors on the sub view use up its retries and show the shared error
        // view.
        for (int load = 0; load <= sub.maxRetryCount; load++)
            subClient.onReceivedError(sub, -2, "net::ERR", noNav);
        View error = main.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        ArrayList<View> retry = new ArrayList<View>();
        error.findViewsWithText(retry, "重新加载", View.FIND_VIEWS_WITH_TEXT);
        // The retry button hides the error view, reloads, and leaves the sub view's retryCount at
        // 1.
        retry.get(0).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, sub.retryCount);

        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, in place of a pull gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(main.layoutRef, "mListener");
        pull.onRefresh();
        idle();
        // A refresh reloads the main web view exactly once.
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void jsBridgeCallsBackClosesSubAndLogsOut() throws Exception {
        SingleWebActivity main = loggedIn("13900000406");
        main.api("Info", "", "cb");
        idle();
        // The answer comes back as script evaluated in the main web view, calling callback with
        // the action name and a JSON string.
        String js = shadowOf(main.currentWeb).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("(function() {callback('Info','{") && js.contains("\"AppID\":\"app001\"")
                && js.contains("\"AppName\":\"示例商城\"") && js.contains("\"OS\":\"android\""));

        shadowOf(main.currentWeb).getWebViewClient().shouldOverrideUrlLoading(main.currentWeb, Global.Domain + "Chat.aspx?NoNav=1");
        WebViewEx sub = main.findViewById(R.id.sub_webview);
        String away = "http://elsewhere.example/page.htm"; // off the app's domain: the browser, not the bridge
        // Both clients return true for the off-domain URL, so neither web view loads it. Each
        // starts an outside activity instead, as checked below.
        assertTrue(shadowOf(sub).getWebViewClient().shouldOverrideUrlLoading(sub, away));
        assertTrue(shadowOf(main.currentWeb).getWebViewClient().shouldOverrideUrlLoading(main.currentWeb, away));
        // The sub view still shows its chat page.
        assertEquals(Global.Domain + "Chat.aspx?NoNav=1", shadowOf(sub).getLastLoadedUrl());
        assertEquals(away, shadowOf(main).getNextStartedActivity().getDataString());
        // Two activities were started, one per client, in call order.
        assertEquals(away, shadowOf(main).getNextStartedActivity().getDataString());
        List<JsResult> answered = new ArrayList<JsResult>();
        // The JsResult receiver records the answer, and one entry shows the alert was answered.
        shadowOf(sub).getWebChromeClient().onJsAlert(sub, Global.Domain + "Chat.aspx", "已发送", new JsResult(answered::add));
        assertEquals(1, answered.size()); // the page's script goes on
        // With the sub view open, the bridge answers in the sub view rather than the main web
        // view.
        main.api("UserInfo", "", null);
        idle();
        assertEquals("(function() {callback('UserInfo','{\"UserNO\":\"13900000406\"}');})();",
                shadowOf(sub).getLastEvaluatedJavascript());
        main.api("CloseSub", "{}", null);
        idle();
        assertEquals(View.GONE, sub.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());

        // Logout acts without idling. It finishes the screen, starts LoginActivity, clears the
        // user in memory and in storage, and resets DataMessages to an empty JSON array.
        main.api("Logout", "", null);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", Global.UserNo);
        assertEquals("", new SystemBLL().getLoginUser());
        assertEquals("[]", new SystemBLL().getValueByName("DataMessages"));
        // A new screen with no logged-in user shows a different set of menus.
        SingleWebActivity next = Robolectric.setupActivity(SingleWebActivity.class);
        assertEquals("频道 进货单 消息 店铺管理 我的", menuNames(next.findViewById(R.id.main_layout_bottom)));
    }

    /** The main web screen as goMain opens it after a login with the code the stand-in sent. */
    private static SingleWebActivity loggedIn(String phone) throws Exception {
        signUp(phone);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_edit_mobile)).setText(phone);
        // The code sent here is read from the server with "1", unlike the "0" used by signUp.
        login.findViewById(R.id.logid_btn_send_code).performClick();
        waitFor(() -> server.getSentCode(phone, "1") != null);
        ((EditText) login.findViewById(R.id.login_edit_code)).setText(server.getSentCode(phone, "1"));
        login.findViewById(R.id.login_btn).performClick();
        // Login finishes the screen once the server accepts the code, and the intent it started
        // opens the main screen.
        waitFor(login::isFinishing);
        return Robolectric.buildActivity(SingleWebActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static String menuNames(ViewGroup bottom) {
        StringBuilder names = new StringBuilder();
        // Each item's second child is cast to TextView, so an item laid out another way would
        // throw.
        for (int i = 0; i < bottom.getChildCount(); i++)
            names.append(i == 0 ? "" : " ").append(((TextView) ((ViewGroup) bottom.getChildAt(i)).getChildAt(1)).getText());
        return names.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
