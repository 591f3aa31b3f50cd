/*
 * Supplies the app's identity and network settings: app id, app name, domain and upgrade APK
 * address.
 */
package www.comradesoftware.emaibao_library.i;

public interface ISetting {
    /**
     * 获取appid
     */
    String getAppID();

    /**
     * 获取应用名
     */
    String getAppName();

    /**
     * 获取网络访问域名
     */
    String getDomain();

    /**
     * 获取更新APK地址
     */
    String getUrlUpgradeApk();


}
