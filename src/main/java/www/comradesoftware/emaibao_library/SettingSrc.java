/*
 * Supplies fixed ISetting values: app ID "app", a display name, an empty upgrade APK URL and a
 * fixed domain URL ending in a slash.
 */
package www.comradesoftware.emaibao_library;

import www.comradesoftware.emaibao_library.i.ISetting;

/**
 * 基本的信息设置
 */

public class SettingSrc implements ISetting {
    @Override
    public String getAppID() {
        return "app";
    }

    @Override
    public String getAppName() {
        return "一买一卖";
    }

    @Override
    public String getUrlUpgradeApk() {
        return ""; // 更新APK
    }

    @Override
    public String getDomain() {
        return "http://server.example:163/";
    }
}
