/*
 * Asks one SOAP endpoint for app version data by sending a signed JSON parameter that holds a
 * version number and an app id. The reply's Data is returned as a JSONObject.
 */
package www.comradesoftware.emaibao_library.webservice;

import com.mivonix.utils.ApiParam;
import com.mivonix.utils.ApiResult;
import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;
import com.mivonix.utils.LogEx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ComradeSoftErpService extends WebServiceBase {
	private LogEx log = new LogEx(this.getClass().getSimpleName());

	public ComradeSoftErpService() {
		super("http://shop.vendor.example:163/Api/MicroMallService.asmx", SoapSerializationEnvelope.VER12);
	}

	@Override
	public String getToken() {

		return "API_TOKEN_PLACEHOLDER";
	}

	public JSONObject getApkVersion(int version, String appid) throws Exception {
		log.m("getApkVersion()", version);

		ApiParam param = new ApiParam();
		Map<String, String> map = new LinkedHashMap<String, String>();
		// The int goes into the payload as a decimal string, so version 12 becomes "12".
		map.put("Version", Integer.toString(version));
		map.put("AppID", appid);
		param.setDataFromObj(map);
		String json = sign(param);
		String obj = Helper.obj2Str(this.execute("GetApkVersion", "param", json));
		// The reply is parsed with JsonUtil directly instead of through getApiResult, so Result is
		// never checked here and the returned object is built from Data whatever Result says.
		ApiResult result = JsonUtil.toClass(obj, ApiResult.class);
		json = result.Data.toString();
		JSONObject jsonObj = new JSONObject(json);
		return jsonObj;
	}

}
