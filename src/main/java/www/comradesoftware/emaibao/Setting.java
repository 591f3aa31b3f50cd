/*
 * Supplies fixed app settings through ISetting (an ID, a display name, an empty upgrade-package
 * URL and the server domain), which Global.initApp loads by class name.
 */
package www.comradesoftware.emaibao;

import www.comradesoftware.emaibao_library.i.ISetting;

public class Setting implements ISetting {
    @Override
    public String getAppID() {
        return "app001";
    }

    @Override
    public String getAppName() {
        return "示例商城";
    }

    @Override
    public String getUrlUpgradeApk() {
        return "";
    }

    @Override
    public String getDomain() {
        return "http://pos.example:88/";
    }
}
