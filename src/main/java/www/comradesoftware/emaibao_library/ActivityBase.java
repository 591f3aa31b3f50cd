/*
 * Base activity for the app's web-hosted screens. A main-thread Handler receives numbered messages
 * (loading dialog, toast, alert, JavaScript callback, page load, orientation, navigation, live
 * streaming), so code off the UI thread, including Global and the JavaScript bridge, can act on
 * the UI by posting a what-code with an argument object. createWeb builds WebViewEx instances that
 * expose this activity to page script as ComradeSoft, and its api overloads all funnel into the
 * three-argument one. Subclasses call init to run Global's one-time setup and wire the refresh and
 * debug buttons, and override the refWeb, resetUrl and closeSub hooks. onResume records the
 * activity as Global.currentCtx, which Global's toast and alert post to.
 */
package www.comradesoftware.emaibao_library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivonix.android.view.floatingactionbutton.FloatingActionButton;
import com.mivonix.android.view.floatingactionbutton.FloatingActionsMenu;
import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;
import com.mivonix.utils.LogEx;
import com.mivonix.views.ViewPagerEx;
import com.mivonix.views.WebViewEx;

import java.io.InputStream;

import org.json.JSONObject;

import www.comradesoftware.emaibao_library.bll.SystemBLL;
import www.comradesoftware.emaibao_library.dialog.CustomProgressDialog;
import www.comradesoftware.emaibao_library.live.LiveCameraActivity;
import www.comradesoftware.emaibao_library.utils.AliYunLivePlayer;

public class ActivityBase extends Activity {

    /**
     * Shared by all subclasses; handleMessage logs every what-code through it.
     */
    public static LogEx log = new LogEx();

    /**
     * What-codes read by handler, each expecting its own msg.obj shape: Toast and Alert take
     * Object[]{Context, String}, JSCallBack takes Object[]{WebView, key, payload}, LoadWeb takes a
     * URL string or Object[]{WebView, optional URL}, and navigation codes take a Context. Codes
     * starting 20 drive UI actions, codes starting 30 start screens or live video, and 40001
     * finishes an activity.
     */
    public static final int
            Handler_What_ShowLoading = 20010,
            Handler_What_CloseLoading = 20011,
            Handler_What_Toast = 20020,
            Handler_What_Alert = 20021,
            Handler_What_ShowInputSoft = 20030,
            Handler_What_HideInputSoft = 20031,
            Handler_What_JSCallBack = 20040,
            Handler_What_SCREEN_ORIENTATION_LANDSCAPE = 20041, //横屏
            Handler_What_SCREEN_ORIENTATION_PORTRAIT = 20042, //竖屏
            Handler_What_LoadWeb = 20044,
            Handler_What_LoadErrWeb = 20046,
            Handler_What_StartMain = 30001,
            Handler_What_StartLogin = 30002,
            Handler_What_StartRegister = 30003,
            Handler_What_Live = 30004,
            Handler_What_LivePlayer = 30005,
            Handler_What_CloseSub = 30006,
            Handler_What_ActivityFinish = 40001;

    /**
     * The WebView that LoadWeb uses when msg.obj is a plain string and whose address getCurrentUrl
     * reports; null until a subclass assigns it.
     */
    public WebViewEx currentWeb;
    /**
     * Read only by watchLive, which does nothing while this is null; nothing in this class assigns
     * it.
     */
    AliYunLivePlayer player;
    /**
     * The single loading dialog: showLoading builds one only when none is showing, and
     * CloseLoading dismisses and clears it, so repeated ShowLoading messages never stack dialogs.
     */
    private CustomProgressDialog dialog1 = null;

    /**
     * Built with the default constructor while the activity is constructed on the main thread, so
     * every case runs on the UI thread. Each case casts msg.obj to the shape listed above; Toast,
     * Alert, LivePlayer and ActivityFinish have no try block, so a wrong shape there propagates
     * out of handleMessage.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log.m("handleMessage", "what=", msg.what);
            switch (msg.what) {
                case Handler_What_ShowLoading: {

                    try {
                        // msg.obj becomes the dialog text; any failure while building or showing
                        // the dialog is only logged.
                        showLoading(msg);
                    } catch (Exception ex) {
                        Log.e("dialog1.show ", ex.getMessage());
                    }
                    break;
                }
                case Handler_What_CloseLoading: {
                    // A dialog the user already cancelled is not showing, so it is left as is and
                    // replaced on the next ShowLoading.
                    if (dialog1 != null && dialog1.isShowing()) {
                        try {
                            dialog1.dismiss();
                        } catch (Exception ex) {
                            Log.e("dialog1.dismiss ", ex.getMessage());
                        } finally {
                            // Cleared in finally so even a failed dismiss lets the next
                            // ShowLoading build a fresh dialog.
                            dialog1 = null;
                        }
                    }
                    break;
                }
                case Handler_What_Toast: {
                    // Built by Global.toast as {currentCtx, text}; Alert below has the same shape
                    // from Global.alert.
                    Object[] args = (Object[]) msg.obj;
                    Context _ctx = (Context) args[0];
                    String _msg = (String) args[1];
                    Helper.toast_2s(_ctx, _msg);
                    break;
                }
                case Handler_What_Alert: {
                    Object[] args = (Object[]) msg.obj;
                    Context _ctx = (Context) args[0];
                    String _msg = (String) args[1];
                    Helper.alert(_ctx, _msg);
                    break;
                }
                case Handler_What_JSCallBack: {
                    try {
                        Object[] args = (Object[]) msg.obj;
                        WebView _webView = (WebView) args[0];
                        String _key = (String) args[1];

                        String _f = "";
                        // The payload args[2] is serialized to JSON; a null payload sends an empty
                        // string.
                        if (args[2] != null) _f = JsonUtil.toJson(args[2]);

                        Log.e("-回调json->", _f);

                        // Both values go inside single-quoted JS literals, so they are escaped
                        // first; for example key k and payload {"a":"it's"} produce
                        // callback('k','{"a":"it\'s"}');. The page must define a global callback
                        // function to receive it.
                        String _json = Helper.format("callback('{0}','{1}');", escapeJs(_key), escapeJs(_f));

                        // Wrapped in an immediately invoked function and run with no result
                        // callback; evaluateJavascript needs the UI thread, which this handler
                        // supplies.
                        _webView.evaluateJavascript("(function() {" + _json + "})();", null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case Handler_What_SCREEN_ORIENTATION_LANDSCAPE: {
                    ActivityBase.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //横屏
                }
                break;
                case Handler_What_SCREEN_ORIENTATION_PORTRAIT: {
                    ActivityBase.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
                }
                break;
                case Handler_What_LoadWeb: {
                    try {
                        WebView _webView = null;
                        String url = "";
                        // A plain string targets currentWeb; otherwise args[0] is the WebView and
                        // args[1], if present, the URL.
                        if (msg.obj instanceof String) {
                            _webView = currentWeb;
                            url = (String) msg.obj;
                        } else {
                            Object[] args = (Object[]) msg.obj;
                            _webView = (WebView) args[0];
                            if (args.length > 1) url = (String) args[1];
                        }

                        //如果为空，则Reload
                        if (!Helper.isEmpty(url)) {
                            _webView.loadUrl(url);
                        } else {
                            _webView.reload();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case Handler_What_LoadErrWeb: {
                    loadErrWeb(msg);
                    break;
                }
                case Handler_What_StartMain: {
                    try {
                        // msg.obj is the Context to start from; StartLogin and StartRegister below
                        // read it the same way.
                        Context _ctx = (Context) msg.obj;
                        Helper.startActivity(_ctx, MainActivity.class);
                    } catch (Exception ex) {
                        log.e(ex);
                    }
                    break;
                }
                case Handler_What_StartLogin: {
                    try {
                        Context _ctx = (Context) msg.obj;
                        Helper.startActivity(_ctx, LoginActivity.class);
                    } catch (Exception ex) {
                        log.e(ex);
                    }
                    break;
                }
                case Handler_What_StartRegister: {
                    try {
                        Context _ctx = (Context) msg.obj;
                        Helper.startActivity(_ctx, RegisterActivity.class);
                    } catch (Exception ex) {
                        log.e(ex);
                    }
                    break;
                }
                case Handler_What_Live: {

                    try {
                        // msg.obj is a JSONObject whose URL field becomes the push address and
                        // Host field the server ID; any cast or parse failure is logged and
                        // nothing starts.
                        JSONObject json = (JSONObject) msg.obj;
                        String url = JsonUtil.getString(json, "URL");
                        String hostServerID = JsonUtil.getString(json, "Host");

                        ActivityBase.this.live(url, hostServerID);
                    } catch (Exception ex) {
                        //向APP传递参数报错时
                        Log.e("ActivityBase=>", "直播参数转换失败");
                    }
                    break;
                }
                case Handler_What_LivePlayer: {

                    // Same JSON shape as Live, but here without a try block, and the result is
                    // shown in the existing player instead.
                    JSONObject json = (JSONObject) msg.obj;
                    String url = JsonUtil.getString(json, "URL");
                    String hostServerID = JsonUtil.getString(json, "Host");
                    ActivityBase.this.watchLive(url, hostServerID);

                    break;
                }
                case Handler_What_CloseSub: {
                    closeSub();
                    break;
                }
                case Handler_What_ActivityFinish: {
                    // msg.obj is the activity to finish; null is ignored.
                    Activity act = (Activity) msg.obj;
                    if (act != null) act.finish();
                    break;
                }
            }
        }
    };

    //转义为JS单引号字符串中的内容
    private static String escapeJs(String text) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example a\'b becomes a\\\'b. Null passes through as null.
        if (text == null) return null;
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Typed shortcuts over findViewById, like the ones below: each returns null when the id is not
     * in the layout and throws ClassCastException when the view has another type.
     */
    protected TextView findTextView(int id) {
        return (TextView) findViewById(id);
    }

    protected LinearLayout findLinearLayout(int id) {
        return (LinearLayout) findViewById(id);
    }

    protected RelativeLayout findRelativeLayout(int id) {
        return (RelativeLayout) findViewById(id);
    }

    protected WebView findWebView(int id) {
        return (WebView) (findViewById(id));
    }

    protected WebViewEx findWebViewEx(int id) {
        return (WebViewEx) findViewById(id);
    }

    protected ViewPager findViewPager(int id) {
        return (ViewPager) findViewById(id);
    }

    protected ViewPagerEx findViewPagerEx(int id) {
        return (ViewPagerEx) findViewById(id);
    }

    /**
     * Subclasses call this after setting their layout, since it looks up views by id.
     * Global.initActivity runs first so the stored user and domain are loaded before any button
     * can read them.
     */
    protected void init() {

        Global.initActivity(this);

        // btn_ref is optional; when present it calls the refWeb hook.
        View btn1 = findViewById(R.id.btn_ref);
        if (btn1 != null) btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refWeb();
            }
        });

        initDebug();
    }

    /**
     * Wires the floating debug menu: server domain, current URL, version and user, and logout.
     * Every button is optional.
     */
    private void initDebug() {

        final FloatingActionButton btnSetServer = (FloatingActionButton) findViewById(R.id.btn_setserver);
        final FloatingActionButton btnShowUrl = (FloatingActionButton) findViewById(R.id.btn_showurl);
        final FloatingActionButton btnShowVer = (FloatingActionButton) findViewById(R.id.btn_showver);
        final FloatingActionButton btnLogout = (FloatingActionButton) findViewById(R.id.btn_logout);


        // The menu is taken as btnSetServer's parent, so without that button menu stays null and
        // is never hidden even when DEBUG is off.
        final FloatingActionsMenu menu = btnSetServer == null ? null : (FloatingActionsMenu) btnSetServer.getParent();

        //非调试时不显示调试菜单
        if (!Global.DEBUG && menu != null) menu.setVisibility(View.GONE);

        // Captured so the anonymous listeners below can reach the activity, where this would mean
        // the listener.
        final ActivityBase base = this;

        if (btnSetServer != null) btnSetServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // menu is non-null here because this listener exists only when btnSetServer does.
                menu.collapse();

                // The panel is optional; it is filled with the current Global.Domain each time it
                // opens.
                final View panel = findViewById(R.id.panel_server_url);
                if (panel != null) {
                    panel.setVisibility(View.VISIBLE);
                    panel.bringToFront();
                    ((EditText) panel.findViewById(R.id.txt)).setText(Global.Domain);

                    panel.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            EditText txtDomain = (EditText) panel.findViewById(R.id.txt);
                            String txtNew = txtDomain.getText().toString();
                            if (!Helper.isEmpty(txtNew)) {
                                Global.Domain = txtDomain.getText().toString();
                                if (!Global.Domain.startsWith("http")) Global.Domain = "http://" + Global.Domain;
                                if (!Global.Domain.endsWith("/")) Global.Domain += "/";

                                //保存
                                SystemBLL bll = new SystemBLL();
                                bll.setDomain(Global.Domain);
                            }

                            // Hiding the panel, closing the keyboard and calling resetUrl happen
                            // whether or not a new domain was entered.
                            panel.setVisibility(View.GONE);

                            Helper.hideSoftInput(base, panel);

                            resetUrl();
                        }
                    });
                    panel.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            panel.setVisibility(View.GONE);
                            Helper.hideSoftInput(base, panel);
                        }
                    });
                }
            }
        });

        if (btnShowUrl != null) btnShowUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows currentWeb's address, or an empty alert when there is no current web view.
                Helper.alert(base, getCurrentUrl());
            }
        });

        if (btnShowVer != null) btnShowVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AppVer and UserNo are both filled by Global.initFirst.
                Helper.alert(base, "AppVer=" + Global.AppVer + " UserNo=" + Global.UserNo);
            }
        });

        if (btnLogout != null) btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored and the in-memory user number; the domain is left alone. A
                // SystemBLL failure is shown as an alert with its message.
                try {
                    SystemBLL bll = new SystemBLL();
                    bll.setLoginUser("");
                    Global.UserNo = "";
                    Helper.alert(base, "注销成功");
                } catch (Exception ex) {
                    Helper.alert(base, ex.getMessage());
                }
            }
        });
    }


    @SuppressLint("SetJavaScriptEnabled")
    protected WebViewEx createWeb() {
        WebViewEx wv = new WebViewEx(this);

        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        wv.setBackgroundColor(0xFFFFFFFF);
        wv.setInitialScale(100);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDatabaseEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        wv.setHorizontalScrollBarEnabled(false);//水平不显示
        wv.setVerticalScrollBarEnabled(false); //垂直不显示

        wv.addJavascriptInterface(this, "ComradeSoft");

        return wv;
    }

    /**
     * Hook for btn_ref; the base version only shows a toast.
     */
    protected void refWeb() {
        Helper.toast_2s(this, "Test");
    }

    /**
     * Hook called when the debug domain panel is confirmed; the base version only shows a toast.
     */
    protected void resetUrl() {
        Helper.toast_2s(this, "ResetUrl");
    }

    /**
     * Empty string when no web view is current; otherwise WebView.getUrl, which can itself return
     * null.
     */
    protected String getCurrentUrl() {
        return currentWeb == null ? "" : currentWeb.getUrl();
    }

    protected void hideBtnRef() {
        // btn_ref may be absent from the layout, in which case nothing happens.
        View btnRef = findViewById(R.id.btn_ref);
        if (btnRef != null) btnRef.setVisibility(View.GONE);
    }

    /**
     * Does nothing while a dialog is already showing, so only the first pending message's text is
     * seen. The dialog is 90 percent opaque and can be cancelled by Back or a touch outside it.
     */
    protected void showLoading(Message msg) {

        if (dialog1 == null || !dialog1.isShowing()) {
            dialog1 = new CustomProgressDialog(this, Helper.obj2Str(msg.obj), R.drawable.loading_a);

            Window window = dialog1.getWindow();

            //  获取窗口属性
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            //  透明度百分比[0、1]（全透明~ 不透明）
            layoutParams.alpha = 0.9f;

            //  重新设置窗口属性
            window.setAttributes(layoutParams);

            dialog1.show();
            dialog1.setCanceledOnTouchOutside(true);
            dialog1.setCancelable(true);
        }
    }

    /**
     * Hook for CloseSub messages; empty in the base class.
     */
    protected void closeSub() {

    }

    /**
     * Starts camera streaming to URL (given as rtmpUrl) with HostServerID and fixed settings: 30
     * frames per second, a bitrate starting at 600 within 500 to 800, and landscape mode. It
     * starts from Global.currentCtx rather than this, so the most recently resumed activity
     * launches LiveCameraActivity.
     */
    private void live(String URL, String HostServerID) {
        int videoResolution = 4;
        int cameraFacing = 0; //摄像头选择。0表示背面。
        int frameRate = 30;
        int initBitrate = 600;
        int minBitrate = 500;
        int maxBitrate = 800;
        boolean PortraitType = false;
        String watermarkUrl = "";

        int bestBitrate = 600; //最佳码率，0表示不采用。
        int dx = 14, dy = 14, site = 1; //水印相关

        LiveCameraActivity.RequestBuilder builder = new LiveCameraActivity.RequestBuilder()
                .bestBitrate(bestBitrate)
                .cameraFacing(cameraFacing)
                .dx(dx)
                .dy(dy)
                .site(site)
                .rtmpUrl(URL)
                .hostID(HostServerID)
                .videoResolution(videoResolution)
                .portrait(PortraitType)
                .watermarkUrl(watermarkUrl)
                .minBitrate(minBitrate)
                .maxBitrate(maxBitrate)
                .frameRate(frameRate)
                .initBitrate(initBitrate);

        LiveCameraActivity.startActivity(Global.currentCtx, builder);
    }

    //参数：url,直播服务器ID
    private void watchLive(String URL, String HostServerID) {

        // Reuses the one player for the new URL and host with size type 0; the request is dropped
        // while player is null.
        if (player != null) {
            player.setURL(URL);
            player.setParam(HostServerID);
            player.setSizeType(0);
            player.show();
        }
    }

    /**
     * Shows assets/error.htm in the given WebView, using the failed URL (args[1], or the view's
     * current URL when that is empty) as both base and history URL. View tag -1 marks that the
     * error page was just loaded, so calls alternate: the call after a successful error-page load
     * only clears the mark and loads nothing.
     */
    private void loadErrWeb(Message msg) {

        try {
            log.m("loadErrWeb");
            Object[] args = (Object[]) msg.obj;
            WebView _webView = (WebView) args[0];


            if (_webView.getTag(-1) != null) {
                _webView.setTag(-1, null);
            } else {
                String url = "";
                if (args.length > 1) url = (String) args[1];
                if (Helper.isEmpty(url)) url = _webView.getUrl();

                log.d("url=" + url);

                InputStream in = null;
                try {
                    in = getAssets().open("error.htm");

                    int length = in.available();
                    byte[] buffer = new byte[length];
                    in.read(buffer);
                    String result = new String(buffer, "utf8");
                    // Passing the failed URL as history URL keeps that address in the view's back
                    // history instead of the error page's.
                    _webView.loadDataWithBaseURL(url, result, "text/html", "utf-8", url);

                    in.close();
                    // Set only after loadDataWithBaseURL returns, so a failure to read the asset
                    // leaves the mark clear and the next call tries again.
                    _webView.setTag(-1, 404);
                } catch (Exception ex) {
                    log.e(ex);
                } finally {
                    if (in != null) in.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The one- and two-argument forms forward with an empty json and a null callback.
     */
    @JavascriptInterface
    public void api(String action) {
        this.api(action, "", null);
    }

    @JavascriptInterface
    public void api(String action, String json) {
        this.api(action, json, null);
    }

    /**
     * Page script reaches this through the ComradeSoft bridge, and the platform runs such calls on
     * a WebView background thread, not the UI thread. Only the action Test, in any letter case, is
     * handled; every other action is ignored.
     */
    @JavascriptInterface
    public void api(String action, String json, String callback) {

        if (action.equalsIgnoreCase("Test")) {
            Helper.alert(this, "Test");
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Recording this before super.onResume makes Global.toast, Global.alert and live target the
     * activity now in front.
     */
    @Override
    protected void onResume() {
        Global.currentCtx = this;
        super.onResume();
    }

}
