/*
 * Holds app-wide static state (app identity, server domain, logged-in user, device ID, version,
 * current activity) and the setup that fills it. initApp takes the Application and copies values
 * from the app's Setting class, loaded by name. The first activity's call to initActivity then
 * runs initFirst once, which opens the database and lets a stored user and domain override those
 * values. Other code builds server and asset URLs from Domain and reaches the foreground
 * activity's handler through currentCtx to show toasts and alerts.
 */
package www.comradesoftware.emaibao_library;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mivonix.utils.GlobalHandler;
import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;
import com.mivonix.utils.LogEx;

import org.json.JSONObject;

import www.comradesoftware.emaibao_library.bll.SystemBLL;
import www.comradesoftware.emaibao_library.dao.DbHelper;
import www.comradesoftware.emaibao_library.i.ISetting;

public class Global {
    /**
     * When true, initApp swaps Domain for a fixed local one and ActivityBase keeps the debug menu
     * visible.
     */
    public final static Boolean DEBUG = false;
    public final static String DirImg = "img/";
    public final static String DEBUG_Http = "http://192.168.0.188/PosTest/Index.aspx";

    /**
     * Defaults, replaced first by initApp from Setting and then by a stored domain in initFirst.
     */
    public static String AppID = "app";
    public static String AppName = "一买一卖";
    public static String Domain = "http://cloud.example/pos/";
    public static String UrlUpgradeApk = "http://cloud.example/pos/EMaiBao/api/apk/upgrade/xa?t=1";

    public static LogEx log = new LogEx("Global");
    public static LogEx log2 = new LogEx("Global2");

    public static Application Application = null;
    public static String UserNo = "", UniqueID = "";
    public static ActivityBase currentCtx = null;
    /**
     * Set before the setup work, so initFirst runs at most once even when a later step throws.
     */
    public static Boolean Inited = false;
    public static String AppVer = "";

    public static GlobalHandler globalHandler = null;

    public static MainActivity CtxMain = null;

    public static void initApp(Application application) {
        Application = application;

        try {

            //设置 默认
            Class<?> clazz = Class.forName("www.comradesoftware.emaibao.Setting");
            ISetting setting = (ISetting) clazz.newInstance();

            if (setting != null) {
                Global.AppID = setting.getAppID();
                Global.AppName = setting.getAppName();
                // An empty upgrade URL keeps the default, while the domain from Setting is always
                // taken as is.
                if (!Helper.isEmpty(setting.getUrlUpgradeApk()))
                    Global.UrlUpgradeApk = setting.getUrlUpgradeApk();
                Global.Domain = setting.getDomain();
            }
        } catch (Exception ex) {
            LogEx log = new LogEx();
            log.e(ex);
        }

        if (DEBUG) {
            Domain = "http://192.168.0.188:84/";

        }

    }

    public static void initActivity(Context ctx) {
        initFirst(ctx);
    }

    public static void initFirst(Context ctx) {

        if (!Inited) {

            Inited = true;
            DbHelper.init(ctx);

            SystemBLL bll = new SystemBLL();
            Global.UserNo = bll.getLoginUser();
            String domain = bll.getDomain();
            if (!Helper.isEmpty(domain)) Global.Domain = domain; //如果真的设置了，用设置的。

            log.i("initFirst Global.UserNo=" + Global.UserNo);
            log.i("initFirst Global.Domain=" + Global.Domain);

            UniqueID = Helper.getUniqueID(ctx);
            try {
                // Casts ctx to ContextWrapper, which every Activity is.
                PackageManager pm = ((ContextWrapper) ctx).getBaseContext().getPackageManager();
                PackageInfo pi = pm.getPackageInfo(((ContextWrapper) ctx).getBaseContext().getPackageName(), 0);
                // For example versionName 1.2 and versionCode 7 give 1.2.7.
                AppVer = pi.versionName + "." + pi.versionCode;
            } catch (Exception ex) {
                log.e(ex);
            }

        }

    }


    public static void initMainActivity(Context ctx) {
        // Keeps only the first MainActivity; later calls are ignored.
        if (CtxMain == null) CtxMain = (MainActivity) ctx;
    }


    public static String getUrl(String page) {
        return Domain + page;
    }

    public static String getAssetUrl(String page) {
        // Appends .htm to the page name and prefixes the asset scheme, so pages are named without
        // their extension.
        return "file:///android_asset/" + page + ".htm";
    }

    public static void setLoginUser(String UserNo) throws Exception {
        // Saved to storage first, so a storage failure throws before the in-memory UserNo changes.
        SystemBLL bll = new SystemBLL();
        bll.setLoginUser(UserNo);
        Global.UserNo = UserNo;
    }

    public static String getAdvertPath() {
        // Empty until an activity has resumed.
        return currentCtx == null ? "" : Helper.getFullFilePath(currentCtx, "/advert/001.jpg");
    }

    public static void toast(String txtMsg) {
        // Dropped when no activity has resumed yet; otherwise it is shown on that activity's UI
        // thread. alert below works the same way.
        if (currentCtx != null)
            Helper.sendHandler(currentCtx.handler, ActivityBase.Handler_What_Toast, new Object[]{currentCtx, txtMsg});
    }

    public static void alert(String txtMsg) {
        if (currentCtx != null)
            Helper.sendHandler(currentCtx.handler, ActivityBase.Handler_What_Alert, new Object[]{currentCtx, txtMsg});
    }

    //延时检查广告图，MD5不一致时重新下载
    public static void download() {

        // Runs after 1000 ms. The image is downloaded only when the server returns a non-empty Img
        // and its MD5 differs, ignoring case, from the local file's hash. Request or parse errors
        // are only printed.
        Helper.setTimeout(new Runnable() {
            @Override
            public void run() {

                String md5 = Helper.obj2Str(Helper.md5File(getAdvertPath()));

                try {
                    String json = Helper.httpGet(Domain + "Handler/Api/AppHandler.ashx?act=getAdvertiseImg&UserNo=" + UserNo, null);
                    JSONObject obj = JsonUtil.eval(json);
                    String MD5S = JsonUtil.getString(obj, "MD5");
                    String Img = JsonUtil.getString(obj, "Img");

                    if (!Helper.isEmpty(Img) && !md5.equalsIgnoreCase(MD5S)) {
                        Helper.download(Img, getAdvertPath(), true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 1000);
    }
}
