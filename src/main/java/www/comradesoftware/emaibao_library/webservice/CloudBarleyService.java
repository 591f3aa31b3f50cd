/*
 * Wraps two SOAP operations that each send a single value and return the reply's Data field as a
 * JSONObject. Both follow the same path: put the value in an ordered map, load it into an
 * ApiParam, have the inherited sign stamp it with this class's token and turn it into JSON, send
 * that JSON as the only SOAP argument, named param, then run the reply through getApiResult.
 */
package www.comradesoftware.emaibao_library.webservice;

import com.mivonix.utils.ApiParam;
import com.mivonix.utils.ApiResult;
import com.mivonix.utils.Helper;
import com.mivonix.utils.LogEx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class CloudBarleyService extends WebServiceBase {
	private LogEx log = new LogEx(this.getClass().getSimpleName());

	public CloudBarleyService() {
		super("http://erp.vendor.example/API/LicenseService.asmx", SoapSerializationEnvelope.VER12);
	}

	/**
	 * sign reads the token through this override, so changing it changes every signature this
	 * service sends.
	 */
	@Override
	public String getToken() {

		return "API_TOKEN_PLACEHOLDER";
	}

	public JSONObject GetEnterprises(String key) throws Exception {
		log.m("GetEnterprises", key);

		ApiParam param = new ApiParam();
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("key", key);
		param.setDataFromObj(map);
		String json = sign(param);
		String obj = Helper.obj2Str(this.execute("GetEnterprises", "param", json));
		ApiResult result = this.getApiResult(obj);
		// A reply whose Result is not success has already thrown in getApiResult with the server's
		// Error text. A Data that is not a JSON object makes the JSONObject constructor throw.
		json = result.Data.toString();
		JSONObject jsonObj = new JSONObject(json);
		return jsonObj;
	}

	public JSONObject GetEnterpriseDomain(String id) throws Exception {
		log.m("GetEnterpriseDomain", id);

		ApiParam param = new ApiParam();
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("ID", id);
		param.setDataFromObj(map);
		String json = sign(param);
		String obj = Helper.obj2Str(this.execute("GetEnterpriseDomain", "param", json));
		ApiResult result = this.getApiResult(obj);
		json = result.Data.toString();
		JSONObject jsonObj = new JSONObject(json);
		return jsonObj;
	}

}
