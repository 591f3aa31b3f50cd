/*
 * Static WeChat payment settings; as compile-time constants, their values are copied into every
 * class that reads them.
 */
package www.comradesoftware.emaibao_library.wechat.tools;

public class Constants {
	public static final String APP_ID = "";// 微信开放平台审核通过的应用APPID
   public static final String MCH_ID = "";// 微信支付分配的商户号
   public static final String API_KEY = "";// 商户后台设置的32位密钥
   public static final String NOTIFY_URL = "http://wxpay.wxutil.com/pub_v2/pay/notify.v2.php";//微信支付成功的回调地址
   
}
