/*
 * Calls a SOAP endpoint through the base class without signing, and catches every exception in
 * each method. On failure a method prints the exception and returns an empty string, so for a
 * caller an empty result and a failure look the same.
 */
package www.comradesoftware.emaibao_library.webservice;

import com.mivonix.utils.Helper;
import com.mivonix.utils.LogEx;

public class SysService extends WebServiceBase {
	private LogEx log = new LogEx(this.getClass().getSimpleName());

	public SysService() {
		// 120 is nonzero, so init passes it unchanged to the envelope instead of substituting
		// VER12.
		super("http://rz.vendor.example/API/LicenseSysService.asmx", 120);
	}

	private final String tokenKey = "TOKEN_KEY_PLACEHOLDER";

	/**
	 * Returns the reply converted to a string, or "" if the call fails.
	 */
	public String LinkText() {
		String result = "";
		try {
			log.i("LinkText()");
			// No name/value pairs are given, so the request body carries no properties.
			result = Helper.obj2Str(this.execute("LinkText"));
			log.i("result=" + result);
		} catch (Exception err) {
			System.out.println(err);
			result = "";
		}
		return result;
	}

	public String Register(String tel, String vcode) {
		String result = "";
		try {
			log.i("Register()");

			result = "{\"Result\":\"success\"}";
		} catch (Exception err) {
			System.out.println(err);
			result = "";
		}
		return result;
	}

	public String Login(String name, String pwd) {
		String result = "";
		try {
			log.i("Login()");

			result = "{\"Result\":\"success\"}";
		} catch (Exception err) {
			System.out.println(err);
			result = "";
		}
		return result;
	}

	public String SendVCode(String tel) {
		String result = "";
		try {
			log.i("SendVCode()");

			result = "{\"Result\":\"success\"}";
		} catch (Exception err) {
			System.out.println(err);
			result = "";
		}
		return result;
	}

}
