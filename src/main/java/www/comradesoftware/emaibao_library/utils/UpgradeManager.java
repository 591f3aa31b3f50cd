/*
 * Schedules a version check through Helper.setTimeout with a delay of 100. The check reads the
 * installed versionCode, asks ComradeSoftErpService for the newest version of Global.AppID and,
 * when the answer is higher, schedules a confirm dialog. Confirming schedules install, which
 * downloads the apk into the app's private files and opens it with the package installer through
 * the FileProvider. Any failure in checking or installing is only logged.
 */
package www.comradesoftware.emaibao_library.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;
import com.mivonix.utils.LogEx;

import java.io.File;

import org.json.JSONObject;

import www.comradesoftware.emaibao_library.Global;
import www.comradesoftware.emaibao_library.webservice.ComradeSoftErpService;

/**
 * Asks the service for the newest apk of Global.AppID; a version above the installed versionCode
 * is offered in a confirm dialog, and OK downloads it and opens the installer.
 */
public class UpgradeManager {
    private LogEx log = new LogEx("UpgradeManager");
    private Context mContext;

    public UpgradeManager(Context context) {
        mContext = context;
    }

    public void checkAppUpgrade() {
        Helper.setTimeout(new Runnable() {
            @Override
            public void run() {
                try {
                    // versionCode is the integer build number; with 12 installed, a Version of 13
                    // offers the update, while 12, or a missing field that optInt reads as 0,
                    // offers nothing.
                    int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    JSONObject obj = new ComradeSoftErpService().getApkVersion(versionCode, Global.AppID);
                    if (obj.optInt("Version") > versionCode) {
                        String url = JsonUtil.getString(obj, "Url");
                        // An empty Url falls back to Global.UrlUpgradeApk; apkUrl is final so the
                        // nested Runnable can capture it.
                        final String apkUrl = Helper.isEmpty(url) ? Global.UrlUpgradeApk : url;
                        Helper.setTimeout(new Runnable() {
                            @Override
                            public void run() {
                                confirm(apkUrl);
                            }
                        }, 0, false);
                    }
                } catch (Exception ex) {
                    log.e(ex);
                }
            }
        }, 100);
    }

    private void confirm(final String url) {
        Helper.confirm(mContext, "发现新版本，是否立即更新？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // install is not run inside the click handler but handed to setTimeout with a
                // delay of 0, so the download starts after the handler returns.
                Helper.setTimeout(new Runnable() {
                    @Override
                    public void run() {
                        install(url);
                    }
                }, 0);
            }
        });
    }

    private void install(String url) {
        try {
            // Kept under getFilesDir()/apk, so the FileProvider paths must cover that folder, or
            // getUriForFile throws and the failure is only logged.
            File apk = new File(mContext.getFilesDir(), "apk/upgrade.apk");
            Helper.download(url, apk.getPath(), true);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apk),
                    "application/vnd.android.package-archive");
            // NEW_TASK lets a context that is not an activity start the installer, and the read
            // grant lets the installer open this private file.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        } catch (Exception ex) {
            log.e(ex);
        }
    }
}
